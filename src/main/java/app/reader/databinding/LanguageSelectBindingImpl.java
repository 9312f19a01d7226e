/*
 * Binds the language picker layout to a LanguageSelectViewModel and shows or hides its card from a
 * LiveData<Boolean> that the model exposes. setModel stores the model, marks bit 0x2 and schedules
 * a rebind. executeBindings then fetches the LiveData, registers it for observation as local field
 * 0, and maps its current value to VISIBLE or GONE. When that LiveData later emits, onFieldChange
 * marks bit 0x1 and the runtime rebinds, so the card follows the value without another setModel
 * call.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;
import com.solviria.app.reader.page.language.LanguageSelectViewModel;

public class LanguageSelectBindingImpl extends LanguageSelectBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts includedLayouts = null;

    @Nullable
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // Only the search box and the list are found by id. Slot 1, the card, has an expression
        // and is found by its binding tag; slot 0 is the root, giving four slots in all.
        viewsWithIds.put(R.id.et_search, 2);
        viewsWithIds.put(R.id.recycler, 3);
    }


    @NonNull
    private final ConstraintLayout rootLayout;

    /**
     * Bit 0x1 marks a LiveData change, 0x2 a new model and 0x4 invalidateAll. Any one of them
     * passes the 0x7 mask and triggers the full evaluation.
     */
    private long dirtyFlags = -1L;

    public LanguageSelectBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includedLayouts, viewsWithIds));
    }
    private LanguageSelectBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 reserves one observed-field slot, which executeBindings uses for the LiveData.
        super(bindingComponent, root, 1
            , (AppCompatEditText) bindings[2]
            , (RecyclerView) bindings[3]
            , (MaterialCardView) bindings[1]
            );
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.cardView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BR.model == variableId) {
            setModel((LanguageSelectViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setModel(@Nullable LanguageSelectViewModel Model) {
        this.mViewModel = Model;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onLoadingChanged((LiveData<Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onLoadingChanged(LiveData<Boolean> ViewModel, int fieldId) {
        // LiveData changes arrive with BR._all, and only those mark the binding dirty. Any other
        // field id is ignored, and returning false tells the runtime not to rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock, so a change that arrives during
        // evaluation sets fresh bits and causes another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        int androidxDatabindingViewDataBindingSafeUnboxForBookLanguageDataGetValueViewGONEViewVISIBLE = 0;
        LanguageSelectViewModel viewModel = this.mViewModel;
        LiveData<Boolean> forBookLanguageData = null;
        Boolean forBookLanguageDataGetValue = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxForBookLanguageDataGetValue = false;

        if ((dirtyFlags & 0x7L) != 0) {
            if (viewModel != null) {
                forBookLanguageData = viewModel.getForBookLanguageData();
            }
            // When there is no model this passes null, which stops observing whatever LiveData was
            // registered before.
            updateLiveDataRegistration(0, forBookLanguageData);
            if (forBookLanguageData != null) {
                forBookLanguageDataGetValue = forBookLanguageData.getValue();
            }
            // safeUnbox turns a missing value into false. With no model, or with a LiveData
            // holding null, the card therefore ends up GONE; a LiveData holding TRUE gives
            // VISIBLE.
            androidxDatabindingViewDataBindingSafeUnboxForBookLanguageDataGetValue = androidx.databinding.ViewDataBinding.safeUnbox(forBookLanguageDataGetValue);
            // The 0x8 and 0x10 bits go only into the local copy to record which branch was taken;
            // nothing reads them afterwards.
            if((dirtyFlags & 0x7L) != 0) {
                if(androidxDatabindingViewDataBindingSafeUnboxForBookLanguageDataGetValue) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
            // The card is shown only while the observed flag is true.
            androidxDatabindingViewDataBindingSafeUnboxForBookLanguageDataGetValueViewGONEViewVISIBLE = androidxDatabindingViewDataBindingSafeUnboxForBookLanguageDataGetValue ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.cardView.setVisibility(androidxDatabindingViewDataBindingSafeUnboxForBookLanguageDataGetValueViewGONEViewVISIBLE);
        }
    }
}
