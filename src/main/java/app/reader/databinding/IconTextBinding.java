/*
 * Holds an icon and a text view, uploadSuccessIv and uploadSuccessTv, as final fields set by the
 * protected constructor, which a concrete subclass calls with views already cast from its mapped
 * layout.
 */
package app.reader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class IconTextBinding extends ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatImageView uploadSuccessIv;
    public final androidx.appcompat.widget.AppCompatTextView uploadSuccessTv;

    protected IconTextBinding(Object _bindingComponent, View _root,
        int _localFieldCount, androidx.appcompat.widget.AppCompatImageView uploadSuccessIv,
        androidx.appcompat.widget.AppCompatTextView uploadSuccessTv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.uploadSuccessIv = uploadSuccessIv;
        this.uploadSuccessTv = uploadSuccessTv;
    }

}
