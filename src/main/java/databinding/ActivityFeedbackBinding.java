/*
 * Connects the feedback layout and FeedbackViewModel through dirty bits. Setting the view model, a
 * change in either observed LiveData, or a full invalidation each set bits and request a rebind.
 * executeBindings then refreshes only the views those bits cover. Input flows the other way: the
 * indexed listeners built in the constructor call back into onItemClick and onTextChanged, which
 * forward to the view model currently set. While no view model is set, those taps and edits are
 * dropped.
 */
package databinding;

import android.text.Editable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.page.feedback.FeedbackViewModel;

import app.binding.click.IndexedClickListener;
import app.binding.click.IndexedTextWatcher;
import app.ui.binding.ViewBindings;

/**
 * Binding of activity_feedback, the feedback sheet. Variable 27 is the {@link FeedbackViewModel}:
 * the question and email inputs report their text to it, the word count and the submit button's
 * enabled state follow its LiveData, and the submit button calls onClickSubmit. The other views are
 * reached by id (the page animates the panel and handles close taps itself).
 */
public class ActivityFeedbackBinding extends ViewDataBinding
        implements IndexedClickListener.ClickCallback, IndexedTextWatcher.TextChangeCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Views without a binding expression are found by id; the number is each view's slot in
        // the bindings array.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.solviria.app.R.id.blankAreaView, 3);
        sViewsWithIds.put(com.solviria.app.R.id.panelCardView, 4);
        sViewsWithIds.put(com.solviria.app.R.id.closeIv, 5);
        sViewsWithIds.put(com.solviria.app.R.id.questionEt, 6);
        sViewsWithIds.put(com.solviria.app.R.id.emailEt, 7);
        sViewsWithIds.put(com.solviria.app.R.id.joinCommunityTv, 8);
    }

    public final View blankAreaView;
    public final MaterialCardView panelCardView;
    public final AppCompatImageView closeIv;
    public final AppCompatEditText questionEt;
    public final AppCompatEditText emailEt;
    public final AppCompatTextView joinCommunityTv;
    public final AppCompatTextView wordCountTv;
    public final MaterialButton submitBtn;
    private final FrameLayout rootLayout;

    private final View.OnClickListener submitListener;
    private final IndexedTextWatcher questionWatcher;
    private final IndexedTextWatcher emailWatcher;

    @Nullable
    protected FeedbackViewModel mViewModel;

    /** flag 0: wordCount, flag 1: submitEnabled, flag 2: view model, flag 3: full rebind. */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ActivityFeedbackBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots: 0 to 2 are the root, wordCountTv and submitBtn, which carry binding
        // expressions, and 3 to 8 come from sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private ActivityFeedbackBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed LiveData fields: the word count and the submit button's enabled state.
        super(bindingComponent, root, 2);
        this.rootLayout = (FrameLayout) bindings[0];
        // The tags that mapBindings used to find these views are cleared once the views are taken.
        this.rootLayout.setTag(null);
        this.wordCountTv = (AppCompatTextView) bindings[1];
        this.wordCountTv.setTag(null);
        this.submitBtn = (MaterialButton) bindings[2];
        this.submitBtn.setTag(null);
        this.blankAreaView = (View) bindings[3];
        this.panelCardView = (MaterialCardView) bindings[4];
        this.closeIv = (AppCompatImageView) bindings[5];
        this.questionEt = (AppCompatEditText) bindings[6];
        this.emailEt = (AppCompatEditText) bindings[7];
        this.joinCommunityTv = (AppCompatTextView) bindings[8];
        setRootTag(root);
        // The indexes let one callback tell the sources apart: 1 is the submit click, and 1 and 2
        // are the question and email watchers.
        this.submitListener = new IndexedClickListener(this, 1);
        this.questionWatcher = new IndexedTextWatcher(this, 1);
        this.emailWatcher = new IndexedTextWatcher(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. Bit 3 is part of every mask in executeBindings, so every
            // binding still runs.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // 27 is the view model variable's id; the binding reports any other id as unknown by
        // returning false.
        if (27 == variableId) {
            setViewModel((FeedbackViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(@Nullable FeedbackViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        // Bit 2 makes both LiveData bindings re-read from the new view model and move their
        // observers to it.
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Nullable
    public FeedbackViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is wordCount and field 1 is submitEnabled, matching the ids passed to
        // updateLiveDataRegistration, so a change sets bit 0 or 1.
        if (localFieldId == 0 || localFieldId == 1) {
            synchronized (this) {
                mDirtyFlags |= (1L << localFieldId);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are read and cleared under the lock, so a change arriving while this pass
            // runs sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        FeedbackViewModel viewModel = mViewModel;
        // 0xd covers bits 0, 2 and 3. A submitEnabled change alone (bit 1) therefore leaves the
        // word count untouched.
        if ((dirtyFlags & 0xdL) != 0) {
            LiveData<String> wordCount = viewModel != null ? viewModel.getWordCount() : null;
            // Moves the observer from the previous LiveData, if any, to this one; null when there
            // is no view model.
            updateLiveDataRegistration(0, wordCount);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.wordCountTv,
                    wordCount != null ? wordCount.getValue() : null);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            LiveData<Boolean> submitEnabled = viewModel != null ? viewModel.getSubmitEnabled() : null;
            updateLiveDataRegistration(1, submitEnabled);
            // safeUnbox turns a missing view model or an unset value into false, so the button
            // stays disabled.
            this.submitBtn.setEnabled(safeUnbox(submitEnabled != null ? submitEnabled.getValue() : null));
        }
        // Listeners are attached only on a full rebind, because they never depend on the view
        // model.
        if ((dirtyFlags & 0x8L) != 0) {
            ViewBindings.setClickListener(this.submitBtn, this.submitListener);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.questionEt, null, null, this.questionWatcher, null);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.emailEt, null, null, this.emailWatcher, null);
        }
    }

    @Override
    public final void onItemClick(int index, View view) {
        FeedbackViewModel viewModel = mViewModel;
        if (viewModel != null) {
            // Index is ignored because submit is the only click source.
            viewModel.onClickSubmit();
        }
    }

    @Override
    public final void onTextChanged(int index, Editable text) {
        FeedbackViewModel viewModel = mViewModel;
        if (viewModel == null || text == null) return;
        // Index 1 is the question field; any other index is treated as the email field.
        if (index == 1) {
            viewModel.onContentTextChanged(text);
        } else {
            viewModel.onEmailTextChanged(text);
        }
    }
}
