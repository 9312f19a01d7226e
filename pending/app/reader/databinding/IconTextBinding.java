package app.reader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Holds an icon and a label. Both are set once and are final.
 */
public abstract class IconTextBinding extends ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatImageView iconImage;
    public final androidx.appcompat.widget.AppCompatTextView labelText;

    protected IconTextBinding(Object _bindingComponent, View _root,
        int _localFieldCount, androidx.appcompat.widget.AppCompatImageView iconImage,
        androidx.appcompat.widget.AppCompatTextView labelText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconImage = iconImage;
        this.labelText = labelText;
    }

}
