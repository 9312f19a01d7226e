/*
 * Declares the binding type for a block of four views plus one item variable. mItem is written by
 * the subclass's setItem and read when the subclass rebinds, and the constructor only stores the
 * views in parameter order.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.Nullable;

public abstract class ReferenceInfoBinding extends androidx.databinding.ViewDataBinding {

    // variables
    @Nullable
    protected conversation.uistate.ConversationItemUiState mItem;

    /**
     * Typed as a plain View, so only View methods are available on it without a cast.
     */
    public final android.view.View barReference;
    public final android.widget.LinearLayout llContainer;
    public final androidx.appcompat.widget.AppCompatTextView tvSource;
    public final androidx.appcompat.widget.AppCompatTextView tvTitle;

    protected ReferenceInfoBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.view.View barReference
        , android.widget.LinearLayout llContainer
        , androidx.appcompat.widget.AppCompatTextView tvSource
        , androidx.appcompat.widget.AppCompatTextView tvTitle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.barReference = barReference;
        this.llContainer = llContainer;
        this.tvSource = tvSource;
        this.tvTitle = tvTitle;
    }
}
