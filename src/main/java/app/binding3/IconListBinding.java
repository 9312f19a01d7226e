/*
 * Abstract holder for an image view and its LinearLayout container, with no variables; the
 * constructor passes the observed-field count on and stores the two views as given.
 */
package app.binding3;

import android.view.View;

public abstract class IconListBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatImageView iconView;
    public final android.widget.LinearLayout container;
    protected IconListBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatImageView iconView
        , android.widget.LinearLayout container
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.container = container;
    }
}
