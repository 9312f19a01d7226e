/*
 * Holds the views of one row: left and right icons, a label, a content layout and a divider view.
 * The protected constructor copies them into public final fields, and the binding declares no
 * variables.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

public abstract class ItemRowBinding extends androidx.databinding.ViewDataBinding {

    public final LinearLayout contentLayout;
    public final View dividerView;
    public final AppCompatImageView leftIcon;
    public final AppCompatTextView labelView;
    public final AppCompatImageView rightIcon;

    /**
     * Views arrive in the order left icon, right icon, content layout, label, divider, which
     * differs from the field declaration order.
     */
    protected ItemRowBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatImageView leftIcon, AppCompatImageView rightIcon, LinearLayout contentLayout, AppCompatTextView labelView, View dividerView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.contentLayout = contentLayout;
        this.labelView = labelView;
        this.dividerView = dividerView;
    }
}
