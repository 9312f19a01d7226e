/*
 * Binds one deep-read answer item, held as a ConversationItemUiState, to a row with a status
 * header, a loading animation, the answer text rendered as markdown, several rows whose visibility
 * follows the state's flags, and copy, like, dislike and retry buttons. setViewModel stores the
 * state and sets dirty bit 0. invalidateAll, which the constructor calls, sets bit 1. Both request
 * a rebind that runs executeBindings. executeBindings takes and clears the flags under the lock,
 * derives every view value from the state in one pass, and attaches the four click listeners only
 * when bit 1 is set. Taps come back through onItemClick, which reads the current state at tap time
 * and invokes its callbacks.
 */
package app.reader.databinding;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;
import com.solviria.app.reader.model.ReaderConversation;

import app.ui.binding.ViewBindings;
import conversation.uistate.ConversationItemUiState;
import conversation.uistate.MessageContent;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import listener.PositionClickListener;
import app.view.DotAnimator;
import app.view.MarkdownRenderer;

/**
 * The superclass view fields are used as executeBindings and onItemClick use them: backButton
 * shows and sends the dislike state, closeButton the like state, menuButton copies the text,
 * confirmButton retries, and the three divider views get the loading flag.
 */
public class DeepReadAnswerBinding extends ControlBarBinding implements PositionClickListener.ClickCallback {

    /**
     * Both tables are null, so mapBindings gets no included layouts and no views looked up by id
     * alone.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    // bit 0: view model changed, bit 1: initial bind of the click listeners
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final LinearLayout mboundView1;
    @NonNull
    private final AppCompatTextView mboundView10;
    @NonNull
    private final LinearLayout mboundView11;
    @NonNull
    private final AppCompatImageView mboundView2;
    @NonNull
    private final AppCompatTextView mboundView3;
    @NonNull
    private final LinearLayout mboundView5;
    @NonNull
    private final View mboundView9;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    /**
     * The four listeners are built once in the constructor, each holding this binding and a number
     * that onItemClick branches on: 4 retry on confirmButton, 2 like on closeButton, 1 copy on
     * menuButton, 3 dislike on backButton.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;

    public DeepReadAnswerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 16 is the slot count: index 0 is the root LinearLayout and 1 to 15 are the views cast
        // below, so adding a bound view means raising this count.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private DeepReadAnswerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observable fields are tracked. The slot indices in this call must line up
        // with the superclass constructor's parameter order.
        super(bindingComponent, root, 0
            , (AppCompatImageButton) bindings[14]
            , (AppCompatImageButton) bindings[12]
            , (MaterialButton) bindings[15]
            , (AppCompatImageButton) bindings[13]
            , (View) bindings[6]
            , (View) bindings[7]
            , (View) bindings[8]
            , (AppCompatTextView) bindings[4]
            );
        // Each captured view has its tag cleared once mapBindings has found it.
        this.backButton.setTag(null);
        this.menuButton.setTag(null);
        this.confirmButton.setTag(null);
        this.closeButton.setTag(null);
        this.dividerTop.setTag(null);
        this.dividerMiddle.setTag(null);
        this.dividerBottom.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView10 = (AppCompatTextView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (LinearLayout) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView2 = (AppCompatImageView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (AppCompatTextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView5 = (LinearLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView9 = (View) bindings[9];
        this.mboundView9.setTag(null);
        this.labelText.setTag(null);
        // Links the root view to this binding so the binding can be looked up from the view.
        setRootTag(root);
        // listeners
        mCallback7 = new PositionClickListener(this, 4);
        mCallback5 = new PositionClickListener(this, 2);
        mCallback4 = new PositionClickListener(this, 1);
        mCallback6 = new PositionClickListener(this, 3);
        // Runs last, after every field and listener exists, because it requests the first rebind
        // that reads them; it replaces the initial -1 with 2.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only bit 1 is set, which is enough for executeBindings() to attach the click listeners.
            // Bit 1 is also inside the 3L mask, so the view-model state is applied as well.
            mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed (the super call passes 0), so no field change ever arrives to react
        // to.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Only BR.viewModel is accepted; any other id returns false. A non-null value that is not
        // a ConversationItemUiState fails the cast with ClassCastException, while null clears the
        // state.
        if (BR.viewModel != variableId) {
            return false;
        }
        else {
            setViewModel((ConversationItemUiState) variable);
        }
        return true;
    }

    @Override
    public final void onItemClick(int id, View view) {
        // Every branch reads the state at tap time and does nothing if the state or its callback
        // is null; callback results are discarded. Ids other than 1 to 4 do nothing.
        if (id == 1) {
            ConversationItemUiState vm = item;
            if (vm != null) {
                Function1<String, Unit> onCopy = vm.getOnCopy();
                if (onCopy != null) {
                    MessageContent content = vm.getContent();
                    if (content != null) {
                        // Passes the content's text; with no content the callback is not invoked.
                        Unit result = onCopy.invoke(content.getText());
                    }
                }
            }
        }
        else if (id == 2) {
            ConversationItemUiState vm = item;
            if (vm != null) {
                Function1<ReaderConversation.VoteStatus, Unit> onLike = vm.getOnLike();
                if (onLike != null) {
                    // Passes the vote status held before the tap, so the callback decides the new
                    // status; the dislike branch does the same with onDislike.
                    Unit result = onLike.invoke(vm.getVoteStatus());
                }
            }
        }
        else if (id == 3) {
            ConversationItemUiState vm = item;
            if (vm != null) {
                Function1<ReaderConversation.VoteStatus, Unit> onDislike = vm.getOnDislike();
                if (onDislike != null) {
                    Unit result = onDislike.invoke(vm.getVoteStatus());
                }
            }
        }
        else if (id == 4) {
            ConversationItemUiState vm = item;
            if (vm != null) {
                Function0<Unit> onRetry = vm.getOnRetry();
                if (onRetry != null) {
                    Unit result = onRetry.invoke();
                }
            }
        }
    }
    /**
     * Stores the state in the superclass field item, sets bit 0 and notifies observers of
     * BR.viewModel before requesting a rebind. Bit 1 stays clear, so the listeners attached
     * earlier stay in place; they read item at tap time and so act on the new state.
     */
    public void setViewModel(@Nullable ConversationItemUiState ConversationItemUiState) {
        this.item = ConversationItemUiState;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Copying and resetting under the lock means a setViewModel call during this pass marks
        // the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        ConversationItemUiState vm = item;
        // Only bits 0 and 1 are set from outside; larger bits are added to the local copy below
        // and only steer the later mask tests.
        long changed = dirtyFlags & 3L;
        boolean disclaimerVisible;
        boolean isDislike;
        Drawable statusIcon;
        int statusTextColor;
        Drawable likeIcon;
        String contentText;
        String statusText;
        boolean isLike;
        boolean retryVisible;
        boolean hasText;
        boolean loading;
        boolean operationVisible;
        boolean headerVisible;
        Drawable dislikeIcon;
        if (changed != 0L) {
            ReaderConversation.VoteStatus voteStatus;
            MessageContent content;
            boolean answerReady;
            // With a null state every flag is false and the vote status is null, so the row gets
            // the analyzing icon, text and color, unselected like and dislike icons, and no
            // content.
            if (vm != null) {
                headerVisible = vm.isHeaderVisible();
                operationVisible = vm.getShowOperation();
                loading = vm.isLoading();
                voteStatus = vm.getVoteStatus();
                retryVisible = vm.isShowRetry();
                content = vm.getContent();
                disclaimerVisible = vm.getShowAiGeneratedDisclaimer();
                answerReady = vm.isAnswerReady();
            } else {
                headerVisible = false;
                operationVisible = false;
                loading = false;
                voteStatus = null;
                retryVisible = false;
                content = null;
                disclaimerVisible = false;
                answerReady = false;
            }
            if (changed != 0L) {
                // 32 records operationVisible, and 131072 below records disclaimerVisible;
                // together they form the 0x20020 mask tested after this block.
                dirtyFlags |= operationVisible ? 32L : 16L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= disclaimerVisible ? 131072L : 65536L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= answerReady ? 35328L : 17664L;
            }
            // A null vote status makes both false.
            isDislike = voteStatus == ReaderConversation.VoteStatus.DISLIKE;
            isLike = voteStatus == ReaderConversation.VoteStatus.LIKE;
            // answerReady picks between the answer and analyzing variants of the icon, the text
            // color and the text.
            statusIcon = answerReady ? AppCompatResources.getDrawable(mboundView2.getContext(), R.drawable.ic_deep_read_answer)
                    : AppCompatResources.getDrawable(mboundView2.getContext(), R.drawable.ic_deep_read_analyzing);
            statusTextColor = answerReady ? getColorFromResource(mboundView3, R.color.reader_color_rag_answer_text_color)
                    : getColorFromResource(mboundView3, R.color.reader_color_rag_analyzing_text_color);
            statusText = mboundView3.getResources()
                    .getString(answerReady ? com.solviria.app.resource.R.string.str_answer_based_on_book
                    : com.solviria.app.resource.R.string.str_analyzing_full_text);
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= isDislike ? 524288L : 262144L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= isLike ? 8192L : 4096L;
            }
            contentText = content != null ? content.getText() : null;
            dislikeIcon = isDislike ? AppCompatResources.getDrawable(backButton.getContext(), R.drawable.icon_dislike_enable)
                    : AppCompatResources.getDrawable(backButton.getContext(), R.drawable.icon_dislike);
            likeIcon = AppCompatResources.getDrawable(closeButton.getContext(),
                    isLike ? R.drawable.icon_like_enable : R.drawable.icon_like);
            // False for both null and empty text.
            hasText = !TextUtils.isEmpty(contentText);
        } else {
            // These defaults are never applied, because the views are only updated when bit 0 or 1
            // was set.
            statusTextColor = 0;
            isLike = false;
            statusText = null;
            likeIcon = null;
            isDislike = false;
            retryVisible = false;
            statusIcon = null;
            dislikeIcon = null;
            headerVisible = false;
            operationVisible = false;
            loading = false;
            hasText = false;
            contentText = null;
            disclaimerVisible = false;
        }
        // first !loading, then narrowed to disclaimerVisible && !loading
        boolean disclaimerShown;
        // True when operationVisible or disclaimerVisible is set. If neither is set, both rows
        // that depend on them end up hidden.
        if ((dirtyFlags & 0x20020L) != 0L) {
            disclaimerShown = !loading;
        } else {
            disclaimerShown = false;
        }
        long changedAgain = dirtyFlags & 3L;
        boolean operationShown;
        if (changedAgain != 0L) {
            // Gives operationShown = operationVisible && !loading, and disclaimerShown narrows to
            // disclaimerVisible && !loading; 8 and 128 record them for the 0x88 test.
            operationShown = operationVisible ? disclaimerShown : false;
            if (!disclaimerVisible) {
                disclaimerShown = false;
            }
            if (changedAgain != 0L) {
                dirtyFlags |= operationShown ? 8L : 4L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= disclaimerShown ? 128L : 64L;
            }
        } else {
            operationShown = false;
            disclaimerShown = false;
        }
        boolean answerShown;
        // 0x88 holds when either shown flag is true, so isAnswerReady is read only when one of
        // those rows could appear.
        if ((dirtyFlags & 0x88L) != 0L && vm != null) {
            answerShown = vm.isAnswerReady();
        } else {
            answerShown = false;
        }
        long changedLast = dirtyFlags & 3L;
        boolean operationAnswerShown;
        if (changedLast != 0L) {
            // Final values: operationAnswerShown = operationVisible && !loading && answerReady,
            // answerShown = disclaimerVisible && !loading && answerReady. Example: operation true,
            // disclaimer false, loading false, ready true adds 32 and then 8, so answerReady is
            // read; mboundView9 and mboundView11 show and mboundView10 hides.
            operationAnswerShown = operationShown ? answerShown : false;
            if (!disclaimerShown) {
                answerShown = false;
            }
        } else {
            answerShown = false;
            operationAnswerShown = false;
        }
        if (changedLast != 0L) {
            // All views are refreshed together whenever bit 0 or 1 was set; there is no per-view
            // dirty check.
            this.backButton.setSelected(isDislike);
            ImageViewBindingAdapter.setImageDrawable(this.backButton, dislikeIcon);
            ViewBindings.setVisible(this.confirmButton, retryVisible);
            this.closeButton.setSelected(isLike);
            ImageViewBindingAdapter.setImageDrawable(this.closeButton, likeIcon);
            // The three divider views get the same loading flag that shows mboundView5 below.
            DotAnimator.animateDots(this.dividerTop, loading);
            DotAnimator.animateDots(this.dividerMiddle, loading);
            DotAnimator.animateDots(this.dividerBottom, loading);
            ViewBindings.setVisible(this.mboundView1, headerVisible);
            ViewBindings.setVisible(this.mboundView10, answerShown);
            ViewBindings.setVisible(this.mboundView11, operationAnswerShown);
            ImageViewBindingAdapter.setImageDrawable(this.mboundView2, statusIcon);
            TextViewBindingAdapter.setText(this.mboundView3, statusText);
            this.mboundView3.setTextColor(statusTextColor);
            ViewBindings.setVisible(this.mboundView5, loading);
            ViewBindings.setVisible(this.mboundView9, operationShown);
            ViewBindings.setVisible(this.labelText, hasText);
            // labelText is hidden when the text is null or empty, but render is still called with
            // that value.
            MarkdownRenderer.render(this.labelText, contentText);
        }
        // Listeners attach only on bit 1, which is set by invalidateAll() or the initial -1. A
        // later setViewModel call sets only bit 0 and does not re-attach them.
        if ((dirtyFlags & 0x2L) != 0) {
            ViewBindings.setClickListener(this.backButton, mCallback6);
            ViewBindings.setClickListener(this.menuButton, mCallback4);
            ViewBindings.setClickListener(this.confirmButton, mCallback7);
            ViewBindings.setClickListener(this.closeButton, mCallback5);
        }
    }
    @Override
    public boolean hasPendingBindings() {
        // True from invalidateAll or setViewModel until executeBindings clears the flags.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

}
