/*
 * Holds two paired sections, each a LinearLayout and an AppCompatTextView, as public final fields
 * that a concrete subclass sets once through the protected constructor.
 */
package app.reader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class DualLayoutBinding extends ViewDataBinding {
    public final android.widget.LinearLayout firstLayout;
    public final androidx.appcompat.widget.AppCompatTextView firstText;
    public final android.widget.LinearLayout secondLayout;
    public final androidx.appcompat.widget.AppCompatTextView secondText;

    /**
     * Arguments arrive already cast; the first and second layout and text views are stored as
     * given, and _localFieldCount goes straight to ViewDataBinding.
     */
    protected DualLayoutBinding(Object _bindingComponent, View _root,
        int _localFieldCount, android.widget.LinearLayout firstLayout,
        androidx.appcompat.widget.AppCompatTextView firstText,
        android.widget.LinearLayout secondLayout,
        androidx.appcompat.widget.AppCompatTextView secondText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstLayout = firstLayout;
        this.firstText = firstText;
        this.secondLayout = secondLayout;
        this.secondText = secondText;
    }

}
