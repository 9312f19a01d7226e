package app.reader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Holds the views of an image-and-text row. No inflate method is declared here; the fields are
 * filled only through this constructor.
 */
public abstract class ImageTextItemBinding extends ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatImageView iconImage;
    public final androidx.appcompat.widget.AppCompatImageButton closeButton;
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final androidx.appcompat.widget.AppCompatImageView arrowImage;
    public final androidx.appcompat.widget.AppCompatTextView subtitleText;

    /**
     * The icon and arrow are both AppCompatImageViews, and the title and subtitle are both
     * AppCompatTextViews, so callers must pass each pair in the declared order.
     */
    protected ImageTextItemBinding(Object _bindingComponent, View _root,
        int _localFieldCount, androidx.appcompat.widget.AppCompatImageView iconImage,
        androidx.appcompat.widget.AppCompatImageButton closeButton,
        androidx.constraintlayout.widget.ConstraintLayout rootLayout,
        androidx.appcompat.widget.AppCompatTextView titleText,
        androidx.appcompat.widget.AppCompatImageView arrowImage,
        androidx.appcompat.widget.AppCompatTextView subtitleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconImage = iconImage;
        this.closeButton = closeButton;
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.arrowImage = arrowImage;
        this.subtitleText = subtitleText;
    }

}
