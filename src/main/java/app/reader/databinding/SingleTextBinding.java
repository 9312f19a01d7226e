/*
 * Abstract binding for a layout of one AppCompatTextView and one plain indicator View, both set
 * once by the protected constructor from a subclass that finds them by id.
 */
package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/**
 * SingleTextBinding - 单文本+指示器布局绑定
 */
public abstract class SingleTextBinding extends ViewDataBinding {

    /**
     * 操作文本
     */
    public final AppCompatTextView actionText;

    /**
     * 指示器视图
     */
    public final View indicatorView;

    /**
     * Arguments come in the order actionText then indicatorView, and the local field count passes
     * straight to the base class.
     */
    protected SingleTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                 AppCompatTextView actionText,
                                 View indicatorView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionText = actionText;
        this.indicatorView = indicatorView;
    }
}
