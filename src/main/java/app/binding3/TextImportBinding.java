/*
 * Holds the two views of a text import screen, a long-text editor and a count label, for
 * subclasses that do the binding.
 */
package app.binding3;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.textimport.LongTextEditText;

public abstract class TextImportBinding extends ViewDataBinding {
    public final LongTextEditText editor;
    public final TextView countText;

    /**
     * The editText argument is stored as the editor field.
     */
    protected TextImportBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                LongTextEditText editText, TextView countText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.editor = editText;
        this.countText = countText;
    }
}
