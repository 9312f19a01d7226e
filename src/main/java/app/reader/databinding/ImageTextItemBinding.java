/*
 * Holds the views of a list item as public final fields: a more icon with a separate moreTouchView
 * button, a ConstraintLayout panel, quote and update-time text, and a selection icon.
 */
package app.reader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class ImageTextItemBinding extends ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatImageView moreIv;
    public final androidx.appcompat.widget.AppCompatImageButton moreTouchView;
    public final androidx.constraintlayout.widget.ConstraintLayout panelCardView;
    public final androidx.appcompat.widget.AppCompatTextView quoteTv;
    public final androidx.appcompat.widget.AppCompatImageView selectionIv;
    public final androidx.appcompat.widget.AppCompatTextView updateTimeTv;

    /**
     * Stores each view exactly as passed. Arguments follow field-name order, not layout order, so
     * a subclass must cast its slots to match, and _localFieldCount is forwarded to
     * ViewDataBinding.
     */
    protected ImageTextItemBinding(Object _bindingComponent, View _root,
        int _localFieldCount, androidx.appcompat.widget.AppCompatImageView moreIv,
        androidx.appcompat.widget.AppCompatImageButton moreTouchView,
        androidx.constraintlayout.widget.ConstraintLayout panelCardView,
        androidx.appcompat.widget.AppCompatTextView quoteTv,
        androidx.appcompat.widget.AppCompatImageView selectionIv,
        androidx.appcompat.widget.AppCompatTextView updateTimeTv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.moreIv = moreIv;
        this.moreTouchView = moreTouchView;
        this.panelCardView = panelCardView;
        this.quoteTv = quoteTv;
        this.selectionIv = selectionIv;
        this.updateTimeTv = updateTimeTv;
    }

}
