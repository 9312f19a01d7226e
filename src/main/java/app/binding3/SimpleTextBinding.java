/*
 * Abstract binding that exposes one title text view and holds an AISearchResultItem.Suggestion,
 * returned by a nullable getter; no setter is declared here, so subclasses assign the item field.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import rj.AISearchResultItem;

public abstract class SimpleTextBinding extends ViewDataBinding {

    public final AppCompatTextView titleView;

    protected AISearchResultItem.Suggestion item;

    protected SimpleTextBinding(Object bindingComponent, View root, int localFieldCount, AppCompatTextView titleView) {
        super(bindingComponent, root, localFieldCount);
        this.titleView = titleView;
    }

    @androidx.annotation.Nullable
    public AISearchResultItem.Suggestion getItem() {
        return item;
    }
}
