/*
 * Binds one text view to a conversation item. Setting the view model marks it dirty and asks for a
 * rebind, and executeBindings later reads the item's content text and pushes it into the label
 * through TextBindingAdapter. A long bit mask records pending work: bit 1 means a new view model
 * and bit 2 means a full refresh. The mask is read and cleared under the object's lock, so setters
 * and the rebind pass can interleave. No observable fields are watched, so only setViewModel and
 * invalidateAll lead to an update.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import adapters.TextBindingAdapter;
import com.solviria.app.reader.BR;
import conversation.uistate.ConversationItemUiState;
import conversation.uistate.MessageContent;

public class ContentLabelBinding extends TextActionBinding {

    private static final ViewDataBinding.IncludedLayouts includes;

    private static final SparseIntArray viewIds;

    /**
     * Starts with all bits set; the constructor's invalidateAll call narrows it to 2 straight
     * away.
     */
    private long dirtyFlags = -1;

    static {
        includes = null;
        viewIds = null;
    }

    public ContentLabelBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 1 is the number of view slots; with no id table, slot 0 is the tagged root text
        // view.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, includes, viewIds));
    }

    private ContentLabelBinding(DataBindingComponent bindings, View root, Object[] bindView) {
        super(bindings, root, 0, (AppCompatTextView) bindView[0]);
        labelView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 2;
        }
        requestRebind();

    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }

    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean z = true;
        if (BR.viewModel == variableId) {
            setViewModel((ConversationItemUiState) variable);
        } else {
            z = false;
        }
        return z;
    }

    public void setViewModel(@Nullable ConversationItemUiState item) {
        this.mViewModel = item;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();

    }

    @Override
    protected boolean onFieldChange(int localFieldId,
                                       Object object, int fieldId) {
        return false;

    }

    @Override
    protected void executeBindings() {
        MessageContent vmContent;
        long dirtyFlags;
        String itemContentLabel;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ConversationItemUiState item = this.mViewModel;
        // Example: after construction and setViewModel the mask is 2 | 1 = 3, so the content is
        // fetched; with a null item or a null content the label is set to null instead.
        if ((dirtyFlags & 3) == 0 || item == null) {
            vmContent = null;
        } else {
            vmContent = item.getContent();
        }
        if (((dirtyFlags & 3) == 0 ? null : vmContent) == null) {
            itemContentLabel = null;
        } else {
            itemContentLabel = vmContent.getText();
        }
        if ((dirtyFlags & 3) != 0) {
            TextBindingAdapter.setText(this.labelView, itemContentLabel);
        }
    }
}
