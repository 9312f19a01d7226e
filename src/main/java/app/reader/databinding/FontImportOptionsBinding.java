/*
 * Declares the binding type for the dialog_font_import_options layout, which has two LinearLayout
 * options, and inflates that layout into a concrete binding through inflateInternal; the
 * constructor only stores the two views in the order given.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviria.app.reader.R;

public abstract class FontImportOptionsBinding extends androidx.databinding.ViewDataBinding {

    public final android.widget.LinearLayout layoutLocalImport;
    public final android.widget.LinearLayout layoutWebImport;

    protected FontImportOptionsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout layoutLocalImport
        , android.widget.LinearLayout layoutWebImport
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.layoutLocalImport = layoutLocalImport;
        this.layoutWebImport = layoutWebImport;
    }

    @NonNull
    public static FontImportOptionsBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        // Uses the default DataBindingComponent, which may be null when none is set.
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FontImportOptionsBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates with no parent and attachToRoot false, so the caller must place the returned
        // root view itself.
        return androidx.databinding.ViewDataBinding.<FontImportOptionsBinding>inflateInternal(inflater, R.layout.dialog_font_import_options, null, false, bindingComponent);
    }
}
