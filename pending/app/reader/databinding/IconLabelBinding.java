package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/**
 * Minimal base for an icon and label pair with no inflate helpers; subclasses supply the views.
 */
public abstract class IconLabelBinding extends ViewDataBinding {

    public final AppCompatImageView icon;
    public final AppCompatTextView label;

    protected IconLabelBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppCompatImageView icon, AppCompatTextView label) {
        super(_bindingComponent, _root, _localFieldCount);
        this.icon = icon;
        this.label = label;
    }
}
