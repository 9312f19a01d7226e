/*
 * Wraps the item_font_group_header layout and exposes its single header TextView. The
 * three-argument inflate passes DataBindingUtil's default component to the four-argument form.
 * That form calls inflateInternal, which inflates the layout and returns its binding.
 */
package app.reader.databinding;

import android.view.View;

import com.solviria.app.reader.R;

public abstract class FontGroupHeaderBinding extends androidx.databinding.ViewDataBinding {

    public final android.widget.TextView headerText;

    protected FontGroupHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView headerText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.headerText = headerText;
    }

    /**
     * attachToRoot follows LayoutInflater rules: when true the new view is added to root at once,
     * when false root only supplies layout parameters and may be null.
     */
    public static FontGroupHeaderBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FontGroupHeaderBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object component) {
        return androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.item_font_group_header,
            root, attachToRoot, component);
    }

}
