/*
 * Holds an icon image view and its enclosing LinearLayout for a layout with no variables; the
 * constructor stores each once in a final field.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

public abstract class ImageLayoutBinding extends androidx.databinding.ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatImageView iconView;
    public final LinearLayout layout;
    protected ImageLayoutBinding(Object _bindingComponent, View _root,int _localFieldCount
        ,androidx.appcompat.widget.AppCompatImageView iconView
        ,android.widget.LinearLayout layout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.layout = layout;
    }
}
