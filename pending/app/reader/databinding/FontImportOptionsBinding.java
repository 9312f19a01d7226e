package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviria.app.reader.R;

/**
 * Binding for dialog_font_import_options with two option rows.
 */
public abstract class FontImportOptionsBinding extends androidx.databinding.ViewDataBinding {

    public final android.widget.LinearLayout llOptionFirst;
    public final android.widget.LinearLayout llOptionSecond;

    protected FontImportOptionsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout llOptionFirst
        , android.widget.LinearLayout llOptionSecond
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.llOptionFirst = llOptionFirst;
        this.llOptionSecond = llOptionSecond;
    }

    /**
     * Inflates without a parent; the caller attaches the view.
     */
    @NonNull
    public static FontImportOptionsBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FontImportOptionsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Parent is null and attachToRoot false, so the caller must add the view itself.
        return androidx.databinding.ViewDataBinding.<FontImportOptionsBinding>inflateInternal(inflater, R.layout.dialog_font_import_options, null, false, bindingComponent);
    }
}
