/*
 * Holds a title text view and an icon image view from one layout, both set once by the
 * constructor; fieldCount is passed to ViewDataBinding unchanged.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class LabelIconBinding extends ViewDataBinding {

    @NonNull
    public final AppCompatTextView titleText;

    @NonNull
    public final AppCompatImageView iconView;

    protected LabelIconBinding(Object bindingComponent, View root, int fieldCount, AppCompatTextView titleText, AppCompatImageView iconView) {
        super(bindingComponent, root, fieldCount);
        this.titleText = titleText;
        this.iconView = iconView;
    }

}
