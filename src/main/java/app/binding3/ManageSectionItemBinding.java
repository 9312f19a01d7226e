/*
 * Holds a section-management row with a container, an icon, a toggle switch and a title, and
 * offers static inflate helpers. The three-argument inflate passes the default binding component
 * to the deprecated four-argument form. That form inflates item_home_manage_section under the
 * given parent and returns its binding.
 */
package app.binding3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.solviria.app.R;

public abstract class ManageSectionItemBinding extends androidx.databinding.ViewDataBinding {

    public final FrameLayout container;
    public final AppCompatImageView iconView;
    public final SwitchCompat toggle;
    public final AppCompatTextView titleView;

    protected ManageSectionItemBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout container, AppCompatImageView iconView, SwitchCompat toggle, AppCompatTextView titleView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
        this.iconView = iconView;
        this.toggle = toggle;
        this.titleView = titleView;
    }

    /**
     * With attachToRoot true the row is added to root; with false, root only supplies layout
     * parameters.
     */
    public static ManageSectionItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ManageSectionItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // The generic result is cast to ManageSectionItemBinding on return, so a layout whose
        // binding is of another type throws ClassCastException here.
        return androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.item_home_manage_section, root, attachToRoot, component);
    }
}
