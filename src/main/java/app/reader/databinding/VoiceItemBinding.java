/*
 * Binds a voice list row to a MyVoiceItemUiState. setState stores the state and marks bit 0x1
 * dirty, and executeBindings reads the state's flags and TextSpec values to set avatar alpha,
 * button visibility, texts and the detail text color. Bit 0x2, set by invalidateAll, also
 * reapplies the three click listeners. Each listener is a PositionClickListener carrying an id (1
 * more, 2 go-to-save, 3 delete) that routes back to onItemClick, which looks up the matching
 * action on the current state at click time and runs it. Flags are read and cleared under the
 * binding's lock, and view updates happen outside it.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.ui.binding.ViewBindings;
import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;
import listener.PositionClickListener;
import app.image.source.TextSpec;
import adapters.TextBindingAdapter;

public class VoiceItemBinding extends BaseValneTroItemBinding implements PositionClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // These are ids for slots 8 to 11 only. The views in slots 1 to 7 carry expressions and
        // are located by their binding tags, which is why the constructor clears those tags.
        sViewsWithIds.put(R.id.iv_checked, 8);
        sViewsWithIds.put(R.id.iv_favorite, 9);
        sViewsWithIds.put(R.id.rightLayout, 10);
        sViewsWithIds.put(R.id.moreIv, 11);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    /**
     * The slot 4 view is held only in this class; executeBindings writes the resolved voice state
     * text into it.
     */
    private final android.widget.TextView voiceStateTv;
    // listeners
    private final android.view.View.OnClickListener gotoSaveListener;
    /**
     * The listeners are created once in the constructor and reused on every rebind, so reattaching
     * them allocates nothing.
     */
    private final android.view.View.OnClickListener deleteListener;
    private final android.view.View.OnClickListener moreListener;

    /**
     * Starts at -1 so all bits read dirty until invalidateAll in the constructor sets it to 0x2.
     * Bit 0x1 means the state changed; bit 0x2 means the listeners must be set.
     */
    private long mDirtyFlags = -1L;

    public VoiceItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The slot count is 12: the root at 0, tagged views at 1 to 7, and id-mapped views at 8 to
        // 11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private VoiceItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Base parameters are filled in the base constructor's own order, not by slot: the avatar
        // from slot 1 comes first and slot 2 comes last. A mismatched cast throws
        // ClassCastException.
        super(bindingComponent, root, 0
            , (com.solviria.app.reader.widget.voice.VoiceAvatar) bindings[1]
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (com.google.android.material.button.MaterialButton) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[8]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (android.widget.FrameLayout) bindings[5]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[11]
            , (android.widget.FrameLayout) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            );
        // Clearing each tag removes the binding marker that mapBindings used to locate the view.
        this.avatar.setTag(null);
        this.deleteBtn.setTag(null);
        this.gotoSaveBtn.setTag(null);
        this.nameText.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.voiceStateTv = (android.widget.TextView) bindings[4];
        this.voiceStateTv.setTag(null);
        this.moreActionView.setTag(null);
        this.detailText.setTag(null);
        setRootTag(root);
        // listeners
        this.gotoSaveListener = new PositionClickListener(this, 2);
        this.deleteListener = new PositionClickListener(this, 3);
        this.moreListener = new PositionClickListener(this, 1);
        // Runs after the listeners exist, because the first pass (bit 0x2) attaches them to the
        // views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so a pending 0x1 is dropped; bit 0x2 alone still
                // refreshes every state-driven view through the 0x3 mask.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Returns true while either bit, 0x1 or 0x2, is waiting for a pass.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only BR.state is handled. Its value is cast to MyVoiceItemUiState, so an object of
        // another type throws ClassCastException, and other ids return false.
        if (BR.state == variableId) {
            setState((com.solviria.feature.valnetro.api.model.MyVoiceItemUiState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setState(com.solviria.feature.valnetro.api.model.MyVoiceItemUiState State) {
        // Stores the new state before setting the dirty bit, so any pass that sees the bit also
        // sees this state.
        this.mVoiceItem = State;
        synchronized(this) {
            // ORs in 0x1 rather than assigning, which keeps a pending 0x2 from invalidateAll. For
            // example, right after construction the flags become 0x2 | 0x1 = 0x3, so one pass
            // updates both the views and the listeners.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of the binding's state property, then schedules a pass.
        notifyPropertyChanged(BR.state);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears the flags under the lock. A setState arriving during the rest of
            // the pass sets a fresh bit and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The state field is read once, so the whole pass works from one consistent state object.
        com.solviria.feature.valnetro.api.model.MyVoiceItemUiState state = mVoiceItem;
        boolean state_showGotoSaveVoiceBtn = false;
        TextSpec state_title = null;
        float florValueFAlpha = 0F;
        boolean state_showDeleteBtn = false;
        boolean state_isGray = false;
        TextSpec state_voiceStateText = null;
        TextSpec state_languageText = null;
        boolean state_showMoreBtn = false;
        java.lang.CharSequence stateToString = null;
        int state_isGrayStateDetailTextColor1StateDetailTextColor0 = 0;
        java.lang.CharSequence state_titleToString = null;
        java.lang.CharSequence state_languageTextToString = null;

        // Mask 0x3 covers both a state change and a full invalidate, so either one recomputes
        // every value. When the state is null the defaults above stand: all show flags false, all
        // texts null, isGray false, alpha 1f and the regular detail color. For example, isGray
        // true gives alpha 0.4f and the gray color, and each TextSpec is resolved against the root
        // view's context, with a null spec giving null text.
        if ((dirtyFlags & 0x3L) != 0) {
            if (state != null) {
                // read state.showGotoSaveVoiceBtn
                state_showGotoSaveVoiceBtn = state.getShowGotoSaveVoiceBtn();
                // read state.title
                state_title = state.getTitle();
                // read state.showDeleteBtn
                state_showDeleteBtn = state.getShowDeleteBtn();
                // read state.showMoreBtn
                state_showMoreBtn = state.getShowMoreBtn();
                // read state.isGray
                state_isGray = state.isGray();
                // read state.voiceStateText
                state_voiceStateText = state.getVoiceStateText();
                // read state.languageText
                state_languageText = state.getLanguageText();
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(state_isGray) {
                        dirtyFlags |= 0x28L;
                }
                else {
                        dirtyFlags |= 0x14L;
                }
            }
            // resolve state.title
            state_titleToString = state_title != null ? state_title.resolve(getRoot().getContext()) : null;
            // read state.isGray ? 0.4f : 1f
            florValueFAlpha = state_isGray ? 0.4f : 1f;
            // resolve state.voiceStateText
            stateToString = state_voiceStateText != null ? state_voiceStateText.resolve(getRoot().getContext()) : null;
            // resolve state.languageText
            state_languageTextToString = state_languageText != null ? state_languageText.resolve(getRoot().getContext()) : null;

            // gray text color when state.isGray, else the regular text color
            state_isGrayStateDetailTextColor1StateDetailTextColor0 = ViewDataBinding.getColorFromResource(state_isGray ? detailText : detailText, state_isGray ? com.solviria.app.core.R.color.reader_common_text_color_gray : com.solviria.app.core.R.color.reader_common_text_color_1);
        }
        // Applies the derived values. Note that nameText receives the resolved language text and
        // detailText receives the resolved title.
        if ((dirtyFlags & 0x3L) != 0) {
            // View.setAlpha exists only from API 11, hence the guard.
            if (getBuildSdkInt() >= 11) {
                this.avatar.setAlpha(florValueFAlpha);
            }
            // Visibility follows the state's show flags; a null state passes false for all three
            // buttons.
            ViewBindings.setVisible(this.deleteBtn, state_showDeleteBtn);
            ViewBindings.setVisible(this.gotoSaveBtn, state_showGotoSaveVoiceBtn);
            TextBindingAdapter.setText(this.nameText, state_languageTextToString);
            TextBindingAdapter.setText(this.voiceStateTv, stateToString);
            ViewBindings.setVisible(this.moreActionView, state_showMoreBtn);
            this.detailText.setTextColor(state_isGrayStateDetailTextColor1StateDetailTextColor0);
            TextBindingAdapter.setText(this.detailText, state_titleToString);
        }
        // Runs only on a full invalidate (0x2). The listeners are fixed objects, so a state change
        // alone does not reattach them.
        if ((dirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.deleteBtn, this.deleteListener);
            ViewBindings.setClickListener(this.gotoSaveBtn, this.gotoSaveListener);
            ViewBindings.setClickListener(this.moreActionView, this.moreListener);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        // voiceItem != null
        boolean voiceItemJavaLangObjectNull = false;
        // voiceItem
        com.solviria.feature.valnetro.api.model.MyVoiceItemUiState voiceItem = this.mVoiceItem;
        // voiceItem.getOnClickGoToSaveVoiceBtnAction()
        kotlin.jvm.functions.Function1 voiceItemGetOnClickGoToSaveVoiceBtnAction = null;
        // voiceItem.getOnClickDeleteBtnAction()
        kotlin.jvm.functions.Function1 voiceItemGetOnClickDeleteBtnAction = null;
        // voiceItem.getOnClickMoreBtnAction()
        kotlin.jvm.functions.Function1 voiceItemGetOnClickMoreBtnAction = null;
        // voiceItem.getOnClickGoToSaveVoiceBtnAction() != null
        boolean voiceItemGetOnClickGoToSaveVoiceBtnActionJavaLangObjectNull = false;
        // voiceItem != null
        boolean voiceItemJavaLangObjectNull2 = false;
        // voiceItem.getOnClickDeleteBtnAction() != null
        boolean voiceItemGetOnClickDeleteBtnActionJavaLangObjectNull = false;
        // voiceItem != null
        boolean voiceItemJavaLangObjectNull3 = false;


        // sourceId is the id given to the PositionClickListener: 3 is delete, 2 is go-to-save and
        // 1 is more, and any other id does nothing. mVoiceItem is read at click time, so a click
        // uses the latest state's action even if no rebind has run yet.
        switch(sourceId) {
            case 3: {
                // voiceItem
                voiceItem = this.mVoiceItem;
                // voiceItem != null
                voiceItemJavaLangObjectNull2 = (voiceItem) != (null);
                // A click on a row without a state, or with a state that has no delete action, is
                // ignored.
                if (voiceItemJavaLangObjectNull2) {



                    // voiceItem.getOnClickDeleteBtnAction()
                    voiceItemGetOnClickDeleteBtnAction = voiceItem.getOnClickDeleteBtnAction();
                    // voiceItem.getOnClickDeleteBtnAction() != null
                    voiceItemGetOnClickDeleteBtnActionJavaLangObjectNull = (voiceItemGetOnClickDeleteBtnAction) != (null);
                    if (voiceItemGetOnClickDeleteBtnActionJavaLangObjectNull) {


                        // The delete action receives the root view's context.
                        voiceItemGetOnClickDeleteBtnAction.invoke(getRoot().getContext());
                    }
                }
                break;
            }
            case 2: {
                // voiceItem
                voiceItem = this.mVoiceItem;
                // voiceItem != null
                voiceItemJavaLangObjectNull3 = (voiceItem) != (null);
                // As with delete, a missing state or a missing go-to-save action makes the click a
                // no-op.
                if (voiceItemJavaLangObjectNull3) {



                    // voiceItem.getOnClickGoToSaveVoiceBtnAction()
                    voiceItemGetOnClickGoToSaveVoiceBtnAction = voiceItem.getOnClickGoToSaveVoiceBtnAction();
                    // voiceItem.getOnClickGoToSaveVoiceBtnAction() != null
                    voiceItemGetOnClickGoToSaveVoiceBtnActionJavaLangObjectNull = (voiceItemGetOnClickGoToSaveVoiceBtnAction) != (null);
                    if (voiceItemGetOnClickGoToSaveVoiceBtnActionJavaLangObjectNull) {


                        // The go-to-save action also receives the root view's context.
                        voiceItemGetOnClickGoToSaveVoiceBtnAction.invoke(getRoot().getContext());
                    }
                }
                break;
            }
            case 1: {
                // voiceItem
                voiceItem = this.mVoiceItem;
                // voiceItem != null
                voiceItemJavaLangObjectNull = (voiceItem) != (null);
                // A null state skips the more action entirely.
                if (voiceItemJavaLangObjectNull) {



                    // voiceItem.getOnClickMoreBtnAction()
                    voiceItemGetOnClickMoreBtnAction = voiceItem.getOnClickMoreBtnAction();
                    // Unlike cases 2 and 3, this action's argument is a view, not a Context.
                    if (voiceItemGetOnClickMoreBtnAction != null) {
                        // the more icon is passed as the anchor view
                        voiceItemGetOnClickMoreBtnAction.invoke(this.moreIv);
                    }
                }
                break;
            }
        }
    }

}
