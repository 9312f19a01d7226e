/*
 * Abstract binding for a single label view. It also holds a protected ConversationItemUiState slot
 * for subclasses, and the label is set once by the constructor.
 */
package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import conversation.uistate.ConversationItemUiState;

/**
 * TextActionBinding - 文本操作绑定
 */
public abstract class TextActionBinding extends ViewDataBinding {
    /**
     * The constructor never assigns this, so it stays null until a subclass sets it.
     */
    protected ConversationItemUiState mViewModel;

    /**
     * 标签文本视图
     */
    public final AppCompatTextView labelView;

    protected TextActionBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                 AppCompatTextView labelView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.labelView = labelView;
    }
}
