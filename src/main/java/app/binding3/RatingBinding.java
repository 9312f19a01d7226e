/*
 * Abstract binding base that holds six view references for a layout with a rating bar, two images
 * and title and subtitle text. A subclass fills them from its mapped views and passes its
 * observed-field count up to ViewDataBinding.
 */
package app.binding3;

import android.view.View;

public abstract class RatingBinding extends androidx.databinding.ViewDataBinding {
    // views
    public final androidx.appcompat.widget.AppCompatImageView iconView;
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    public final androidx.appcompat.widget.AppCompatImageView badgeView;
    public final android.widget.RatingBar ratingBar;
    public final androidx.appcompat.widget.AppCompatTextView titleView;
    public final androidx.appcompat.widget.AppCompatTextView subtitleView;

    /**
     * The fields are final and assigned once here, so a subclass must hand over every view,
     * already cast, in this parameter order.
     */
    protected RatingBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatImageView iconView
        , androidx.constraintlayout.widget.ConstraintLayout rootLayout
        , androidx.appcompat.widget.AppCompatImageView badgeView
        , android.widget.RatingBar ratingBar
        , androidx.appcompat.widget.AppCompatTextView titleView
        , androidx.appcompat.widget.AppCompatTextView subtitleView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.rootLayout = rootLayout;
        this.badgeView = badgeView;
        this.ratingBar = ratingBar;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }
}
