package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/**
 * Minimal base for an uploadingIv and uploadingTv pair with no inflate helpers; subclasses supply the views.
 */
public abstract class IconLabelBinding extends ViewDataBinding {

    public final AppCompatImageView uploadingIv;
    public final AppCompatTextView uploadingTv;

    protected IconLabelBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppCompatImageView uploadingIv, AppCompatTextView uploadingTv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.uploadingIv = uploadingIv;
        this.uploadingTv = uploadingTv;
    }
}
