/*
 * Holds the icon and label views of the error option item and inflates item_error_option into a
 * concrete binding. The three-argument inflate passes the default DataBindingComponent to the
 * deprecated overload, which calls ViewDataBinding.inflateInternal with the layout id.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public abstract class ErrorOptionBinding extends ViewDataBinding {

    public final AppCompatImageView icon;

    public final TextView label;

    protected ErrorOptionBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatImageView icon, TextView label) {
        super(_bindingComponent, _root, _localFieldCount);
        this.icon = icon;
        this.label = label;
    }

    public static ErrorOptionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent decides whether the inflated root is added to parent; passing a parent
        // with false still lets the root's layout parameters be resolved.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ErrorOptionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, Object component) {
        // Returns the binding that inflateInternal builds for item_error_option, typed as this
        // class.
        return ViewDataBinding.inflateInternal(inflater, R.layout.item_error_option, parent, attachToParent, component);
    }
}
