/*
 * Binds a home-screen book toolbar layout to a HomeViewModel. Four action buttons (info, group,
 * share, delete) forward clicks to the view model, and five LiveData<Boolean> values drive icons,
 * text colours, an image tint and the visibility of one button. Changes arrive through
 * onFieldChange, which only sets bits in mDirtyFlags. The framework later calls executeBindings,
 * which takes and clears those bits under the lock and refreshes only the views whose masks they
 * hit. An included app bar binding, held as appBar, receives the same view model and lifecycle
 * owner, and its pending work is counted in hasPendingBindings and run at the end of each pass.
 */
package app.binding3;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.click.IndexedClickListener;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.page.home.HomeViewModel;
import app.ui.binding.ViewBindings;

/**
 * Implements ClickCallback so that the IndexedClickListener instances built in the constructor
 * route each click back to onItemClick with their own index.
 */
public class HomeBooksBinding extends HomeBooksBaseBinding implements IndexedClickListener.ClickCallback {
    /**
     * Describes the one included layout: the app bar header sits inside binding slot 1 and
     * occupies slot 14 of the 18-slot array that mapBindings fills.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES;
    /**
     * Maps three views that carry ids but no binding expressions to slots 15–17, so that
     * mapBindings finds them and the super constructor can receive them.
     */
    @Nullable
    private static final SparseIntArray VIEWS_WITH_IDS;
    /**
     * The numeric suffixes do not match the indexes passed to onItemClick: clickListener is 1,
     * clickListener1 is 4, clickListener2 is 2 and clickListener3 is 3.
     */
    private final View.OnClickListener clickListener;
    private final View.OnClickListener clickListener1;
    private final View.OnClickListener clickListener2;
    private final View.OnClickListener clickListener3;
    /**
     * Each mboundViewN holds the view from mapped slot N; none of them has an entry in
     * VIEWS_WITH_IDS.
     */
    @NonNull
    private final LinearLayout mboundView1;
    @NonNull
    private final AppCompatTextView mboundView10;
    @NonNull
    private final LinearLayout mboundView11;
    @NonNull
    private final AppCompatImageView mboundView12;
    @NonNull
    private final AppCompatTextView mboundView13;
    @NonNull
    private final LinearLayout mboundView2;
    @NonNull
    private final AppCompatImageView mboundView3;
    @NonNull
    private final AppCompatTextView mboundView4;
    @NonNull
    private final LinearLayout mboundView5;
    @NonNull
    private final AppCompatImageView mboundView6;
    @NonNull
    private final AppCompatTextView mboundView7;
    @NonNull
    private final LinearLayout mboundView8;
    @NonNull
    private final AppCompatImageView mboundView9;
    // Bits 0-5: observed fields, bit 6: view model, bit 7: full rebind.
    private long mDirtyFlags;

    static {
        // The count 18 must equal the array size given to mapBindings in the public constructor,
        // so both change together if slots are added.
        ViewDataBinding.IncludedLayouts includedLayouts = new ViewDataBinding.IncludedLayouts(18);
        INCLUDES = includedLayouts;
        includedLayouts.setIncludes(1, new String[]{"item_home_section_book_library_header"}, new int[]{14}, new int[]{R.layout.item_home_section_book_library_header});
        SparseIntArray sparseIntArray = new SparseIntArray();
        VIEWS_WITH_IDS = sparseIntArray;
        sparseIntArray.put(R.id.bookLibraryListContainer, 15);
        VIEWS_WITH_IDS.put(R.id.allBooksRecyclerView, 16);
        VIEWS_WITH_IDS.put(R.id.bottomCardView, 17);
    }

    public HomeBooksBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View view) {
        // mapBindings walks the view tree and fills an 18-slot array using INCLUDES and
        // VIEWS_WITH_IDS, and the private constructor then unpacks that array by index.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 18, INCLUDES, VIEWS_WITH_IDS));
    }

    /**
     * Only field id 0, a change of the whole included binding, sets the value-8 bit and returns
     * true to request a rebind. The value 8 lies outside the 247 mask, so no LiveData is re-read
     * for it.
     */
    private boolean onChangeAppBar(AppBarBinding headerBinding, int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 8;
        }
        return true;
    }

    /**
     * Handles local field 0, shareVisible. Like the other handlers, it reacts only to field id 0
     * and sets its own single bit, here value 1, so that executeBindings re-reads only that
     * LiveData.
     */
    private boolean onChangeObservable1(LiveData<Boolean> liveData, int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        return true;
    }

    /**
     * Handles local field 4, addToGroupEnabled, and sets value 16. The bit follows the local field
     * id, not the order in which these methods are declared.
     */
    private boolean onChangeObservable16(LiveData<Boolean> liveData, int i) {
        if (i == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 16;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeObservable2(LiveData<Boolean> liveData, int i) {
        if (i == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeObservable32(LiveData<Boolean> liveData, int i) {
        if (i == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 32;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeObservable4(LiveData<Boolean> liveData, int i) {
        if (i == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            return true;
        }
        return false;
    }

    /**
     * Replaces the flags rather than ORing them, setting 128, which every mask in executeBindings
     * includes, so the next pass recomputes and rewrites every view. The app bar is invalidated
     * separately because its state is not tracked by these flags.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 128L;
        }
        this.appBar.invalidateAll();
        requestRebind();
    }

    /**
     * Dispatches by local field id: 0–2 and 4–5 are the LiveData values registered in
     * executeBindings, and 3 is handled as the app bar binding. The second argument is the changed
     * field within that object.
     */
    @Override
    protected boolean onFieldChange(int i, Object obj, int i2) {
        if (i == 0) {
            return onChangeObservable1((LiveData) obj, i2);
        }
        if (i == 1) {
            return onChangeObservable2((LiveData) obj, i2);
        }
        if (i == 2) {
            return onChangeObservable4((LiveData) obj, i2);
        }
        if (i == 3) {
            return onChangeAppBar((AppBarBinding) obj, i2);
        }
        if (i == 4) {
            return onChangeObservable16((LiveData) obj, i2);
        }
        if (i != 5) {
            return false;
        }
        return onChangeObservable32((LiveData) obj, i2);
    }

    /**
     * Forwards the owner to appBar so that the included binding's LiveData observers follow the
     * same lifecycle as this one.
     */
    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        this.appBar.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * Accepts only variable id 32, the id that setViewModel reports through notifyPropertyChanged.
     * Any other object passed under id 32 fails the HomeViewModel cast with a ClassCastException.
     */
    @Override
    public boolean setVariable(int i, @Nullable Object obj) {
        if (32 != i) {
            return false;
        }
        setViewModel((HomeViewModel) obj);
        return true;
    }

    /**
     * Index 1 comes from mboundView2, 2 from mboundView5, 3 from mboundView8 and 4 from
     * mboundView11. The view model is read at click time, so a click while none is set does
     * nothing, and unknown indexes are ignored.
     */
    @Override
    public final void onItemClick(int i, View view) {
        if (i == 1) {
            HomeViewModel homeViewModel = this.mViewModel;
            if (homeViewModel != null) {
                homeViewModel.onInfoClick();
            }
        } else if (i == 2) {
            HomeViewModel homeViewModel2 = this.mViewModel;
            if (homeViewModel2 != null) {
                homeViewModel2.onGroupClick();
            }
        } else if (i == 3) {
            HomeViewModel homeViewModel3 = this.mViewModel;
            if (homeViewModel3 != null) {
                homeViewModel3.onShareClick();
            }
        } else if (i == 4) {
            HomeViewModel homeViewModel4 = this.mViewModel;
            if (homeViewModel4 != null) {
                homeViewModel4.onDeleteClick();
            }
        }
    }

    @Override
    protected void executeBindings() {
        long j;
        boolean z;
        Drawable drawable;
        Drawable drawable2;
        Drawable drawable3;
        int i;
        int i2;
        int i3;
        int i4;
        int i5;
        // Snapshots and clears the flags under the lock, so a change reported while the views are
        // being updated sets fresh bits for another pass instead of being lost.
        synchronized (this) {
            j = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        HomeViewModel homeViewModel = this.mViewModel;
        // 247 is every bit except the app-bar value 8. When only the app bar changed, no LiveData
        // is re-read and the locals keep their defaults, which no setter below applies because
        // each setter's mask misses 8.
        if ((j & 247) != 0) {
            // Each mask is one observed bit plus 64 and 128, so a new view model or a full rebind
            // refreshes every value while a single change refreshes one. Example: renameEnabled
            // changes, j = 4, and only the 196 (128+64+4) branch runs, rewriting just mboundView3
            // and mboundView4.
            if ((j & 193) != 0) {
                LiveData<Boolean> shareVisible = homeViewModel != null ? homeViewModel.getShareVisible() : null;
                // Re-registering field 0 moves the observer to the current LiveData, so a replaced
                // view model stops feeding old values; with a null view model the registration is
                // cleared.
                updateLiveDataRegistration(0, shareVisible);
                // safeUnbox turns a null value, including that of a LiveData never set, into
                // false, so the share container stays hidden until it reports true.
                z = ViewDataBinding.safeUnbox(shareVisible != null ? shareVisible.getValue() : null);
            } else {
                z = false;
            }
            if ((j & 194) != 0) {
                LiveData<Boolean> shareEnabled = homeViewModel != null ? homeViewModel.getShareEnabled() : null;
                updateLiveDataRegistration(1, shareEnabled);
                boolean enabled = ViewDataBinding.safeUnbox(shareEnabled != null ? shareEnabled.getValue() : null);
                if ((j & 194) != 0) {
                    j = enabled ? j | 32768 | 2048 : j | 16384 | 1024;
                }
                // Enabled selects core_color_text_white and disabled selects core_color_white_50.
                // The text colour (i) and the icon tint (i2) come from the same pair of resources.
                i = enabled ? ViewDataBinding.getColorFromResource(this.mboundView10, com.solviria.app.core.R.color.core_color_text_white) : ViewDataBinding.getColorFromResource(this.mboundView10, com.solviria.app.core.R.color.core_color_white_50);
                i2 = enabled ? ViewDataBinding.getColorFromResource(this.mboundView9, com.solviria.app.core.R.color.core_color_text_white) : ViewDataBinding.getColorFromResource(this.mboundView9, com.solviria.app.core.R.color.core_color_white_50);
            } else {
                i = 0;
                i2 = 0;
            }
            if ((j & 196) != 0) {
                LiveData<Boolean> renameEnabled = homeViewModel != null ? homeViewModel.getRenameEnabled() : null;
                updateLiveDataRegistration(2, renameEnabled);
                boolean enabled = ViewDataBinding.safeUnbox(renameEnabled != null ? renameEnabled.getValue() : null);
                if ((j & 196) != 0) {
                    j = enabled ? j | 2097152 | 524288 : j | 1048576 | 262144;
                }
                i3 = enabled ? ViewDataBinding.getColorFromResource(this.mboundView4, com.solviria.app.core.R.color.core_color_text_white) : ViewDataBinding.getColorFromResource(this.mboundView4, com.solviria.app.core.R.color.core_color_white_50);
                // Switches the rename icon between its normal and disable drawables, loaded
                // through AppCompatResources so that vector drawables also resolve on older
                // platforms.
                drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.mboundView3.getContext(), enabled ? R.drawable.ic_home_book_rename : R.drawable.ic_home_book_rename_disable);
            } else {
                drawable = null;
                i3 = 0;
            }
            if ((j & 208) != 0) {
                LiveData<Boolean> addToGroupEnabled = homeViewModel != null ? homeViewModel.getAddToGroupEnabled() : null;
                updateLiveDataRegistration(4, addToGroupEnabled);
                boolean enabled = ViewDataBinding.safeUnbox(addToGroupEnabled != null ? addToGroupEnabled.getValue() : null);
                if ((j & 208) != 0) {
                    j = enabled ? j | 131072 | 8388608 : j | 65536 | 4194304;
                }
                drawable2 = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.mboundView6.getContext(), enabled ? R.drawable.ic_home_book_add_group : R.drawable.ic_home_book_add_group_disable);
                i4 = enabled ? ViewDataBinding.getColorFromResource(this.mboundView7, com.solviria.app.core.R.color.core_color_text_white) : ViewDataBinding.getColorFromResource(this.mboundView7, com.solviria.app.core.R.color.core_color_white_50);
            } else {
                drawable2 = null;
                i4 = 0;
            }
            if ((j & 224) != 0) {
                LiveData<Boolean> deleteEnabled = homeViewModel != null ? homeViewModel.getDeleteEnabled() : null;
                updateLiveDataRegistration(5, deleteEnabled);
                boolean enabled = ViewDataBinding.safeUnbox(deleteEnabled != null ? deleteEnabled.getValue() : null);
                if ((j & 224) != 0) {
                    j = enabled ? j | 8192 | 512 : j | 4096 | 256;
                }
                drawable3 = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.mboundView12.getContext(), enabled ? R.drawable.ic_delete_books : R.drawable.ic_delete_books_disable);
                // Delete uses its own colour pair, core_color_text_waring when enabled and
                // core_color_F53F3F_55 when disabled, instead of the white pair the other buttons
                // use.
                i5 = enabled ? ViewDataBinding.getColorFromResource(this.mboundView13, com.solviria.app.core.R.color.core_color_text_waring) : ViewDataBinding.getColorFromResource(this.mboundView13, com.solviria.app.core.R.color.core_color_F53F3F_55);
            } else {
                drawable3 = null;
                i5 = 0;
            }
        } else {
            z = false;
            i = 0;
            i2 = 0;
            i3 = 0;
            i4 = 0;
            i5 = 0;
            drawable = null;
            drawable2 = null;
            drawable3 = null;
        }
        // The view model is passed on only when bit 64 or 128 is set; changes to observed values
        // never reach the app bar through this line.
        if ((j & 192) != 0) {
            this.appBar.setViewModel(homeViewModel);
        }
        if ((j & 194) != 0) {
            this.mboundView10.setTextColor(i);
            // setImageTintList exists only from API 21, so on older builds the share icon keeps
            // its tint while the text colour still changes.
            if (ViewDataBinding.getBuildSdkInt() >= 21) {
                this.mboundView9.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(i2));
            }
        }
        // The listeners are final for the life of the binding, so they are attached only on the
        // full rebind that the constructor's invalidateAll requests.
        if ((j & 128) != 0) {
            ViewBindings.setClickListener(this.mboundView11, this.clickListener1);
            ViewBindings.setClickListener(this.mboundView2, this.clickListener);
            ViewBindings.setClickListener(this.mboundView5, this.clickListener2);
            ViewBindings.setClickListener(this.mboundView8, this.clickListener3);
        }
        if ((224 & j) != 0) {
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.mboundView12, drawable3);
            this.mboundView13.setTextColor(i5);
        }
        if ((j & 196) != 0) {
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.mboundView3, drawable);
            this.mboundView4.setTextColor(i3);
        }
        if ((j & 208) != 0) {
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.mboundView6, drawable2);
            this.mboundView7.setTextColor(i4);
        }
        // Visibility applies to the whole share container mboundView8, the same view that carries
        // the share click listener.
        if ((j & 193) != 0) {
            ViewBindings.setVisible(this.mboundView8, z);
        }
        // Runs the app bar's pending bindings in the same pass whatever the flags are, so both
        // layouts update together.
        ViewDataBinding.executeBindingsOn(this.appBar);
    }

    /**
     * The field is stored before bit 64 is set, so the requested rebind reads the new instance and
     * re-registers all five LiveData values on it.
     */
    public void setViewModel(@Nullable HomeViewModel homeViewModel) {
        this.mViewModel = homeViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 64;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }

    /**
     * Reports pending work while any bit is set here or while the app bar has pending bindings of
     * its own.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        return this.appBar.hasPendingBindings();
    }

    /**
     * Slots 16, 15 and 17 are the id-only views, 0 is the root and 14 is the app bar; the rest
     * become the mboundView fields. The 6 passed to super is the number of local observed fields,
     * matching ids 0–5 in onFieldChange. setTag(null) clears the binding tags after mapping.
     */
    private HomeBooksBinding(DataBindingComponent bindingComponent, View view, Object[] objArr) {
        super(bindingComponent, view, 6, (RecyclerView) objArr[16], (LinearLayout) objArr[15], (MaterialCardView) objArr[17], (ConstraintLayout) objArr[0], (AppBarBinding) objArr[14]);
        // -1 marks every bit, but invalidateAll at the end resets the flags to 128 after the
        // listeners exist.
        this.mDirtyFlags = -1L;
        this.contentLayout.setTag(null);
        setContainedBinding(this.appBar);
        LinearLayout linearLayout = (LinearLayout) objArr[1];
        this.mboundView1 = linearLayout;
        linearLayout.setTag(null);
        AppCompatTextView appCompatTextView = (AppCompatTextView) objArr[10];
        this.mboundView10 = appCompatTextView;
        appCompatTextView.setTag(null);
        LinearLayout linearLayout2 = (LinearLayout) objArr[11];
        this.mboundView11 = linearLayout2;
        linearLayout2.setTag(null);
        AppCompatImageView appCompatImageView = (AppCompatImageView) objArr[12];
        this.mboundView12 = appCompatImageView;
        appCompatImageView.setTag(null);
        AppCompatTextView appCompatTextView2 = (AppCompatTextView) objArr[13];
        this.mboundView13 = appCompatTextView2;
        appCompatTextView2.setTag(null);
        LinearLayout linearLayout3 = (LinearLayout) objArr[2];
        this.mboundView2 = linearLayout3;
        linearLayout3.setTag(null);
        AppCompatImageView appCompatImageView2 = (AppCompatImageView) objArr[3];
        this.mboundView3 = appCompatImageView2;
        appCompatImageView2.setTag(null);
        AppCompatTextView appCompatTextView3 = (AppCompatTextView) objArr[4];
        this.mboundView4 = appCompatTextView3;
        appCompatTextView3.setTag(null);
        LinearLayout linearLayout4 = (LinearLayout) objArr[5];
        this.mboundView5 = linearLayout4;
        linearLayout4.setTag(null);
        AppCompatImageView appCompatImageView3 = (AppCompatImageView) objArr[6];
        this.mboundView6 = appCompatImageView3;
        appCompatImageView3.setTag(null);
        AppCompatTextView appCompatTextView4 = (AppCompatTextView) objArr[7];
        this.mboundView7 = appCompatTextView4;
        appCompatTextView4.setTag(null);
        LinearLayout linearLayout5 = (LinearLayout) objArr[8];
        this.mboundView8 = linearLayout5;
        linearLayout5.setTag(null);
        AppCompatImageView appCompatImageView4 = (AppCompatImageView) objArr[9];
        this.mboundView9 = appCompatImageView4;
        appCompatImageView4.setTag(null);
        setRootTag(view);
        this.clickListener2 = new IndexedClickListener(this, 2);
        this.clickListener3 = new IndexedClickListener(this, 3);
        this.clickListener = new IndexedClickListener(this, 1);
        this.clickListener1 = new IndexedClickListener(this, 4);
        invalidateAll();
    }
}
