package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

import eightbitlab.com.blurview.BlurView;

/**
 * Abstract base holding the dialog's views as final fields; a subclass supplies each view after
 * mapping the layout.
 */
public abstract class BackgroundDialogBinding extends ViewDataBinding {

    public final AppCompatImageButton backButton;

    public final BlurView blurView;

    public final MaterialCardView uploadCard;

    public final AppCompatTextView titleText;

    public final ConstraintLayout previewLayout;

    public final LinearLayout topRow;

    public final LinearLayout bottomRow;

    public final DragToDismissLayout dragLayout;

    public final AppCompatTextView subtitleText;

    public final AppCompatTextView hintText;

    public final View previewTint;

    public final FrameLayout recentContainer;

    public final RecyclerView recentList;

    public final LinearLayout uploadRow;

    public final AppCompatTextView uploadTitle;

    public final AppCompatImageView previewImage;

    public final AppCompatEditText inputEdit;

    public final AppCompatImageView dragImage;

    public final ConstraintLayout cropLayout;

    public final AppCompatImageView previewDragImage;

    public final LinearLayout sliderRow;

    public final AppCompatTextView blurLabel;

    public final LinearLayout opacityRow;

    public final AppCompatTextView opacityLabel;

    public final AppCompatImageButton applyButton;

    public final AppCompatTextView applyText;

    public final View bottomBarrier;

    public final LinearLayout footerRow;

    public final AppCompatTextView footerText;

    /**
     * The parameter order here is the contract for every subclass constructor; reordering or
     * inserting a view requires changing each super call.
     */
    protected BackgroundDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppCompatImageButton backButton, BlurView blurView, MaterialCardView uploadCard,
            AppCompatTextView titleText, ConstraintLayout previewLayout, LinearLayout topRow,
            LinearLayout bottomRow, DragToDismissLayout dragLayout, AppCompatTextView subtitleText,
            AppCompatTextView hintText, View previewTint, FrameLayout recentContainer,
            RecyclerView recentList, LinearLayout uploadRow, AppCompatTextView uploadTitle,
            AppCompatImageView previewImage, AppCompatEditText inputEdit, AppCompatImageView dragImage,
            ConstraintLayout cropLayout, AppCompatImageView previewDragImage, LinearLayout sliderRow,
            AppCompatTextView blurLabel, LinearLayout opacityRow, AppCompatTextView opacityLabel,
            AppCompatImageButton applyButton, AppCompatTextView applyText, View bottomBarrier,
            LinearLayout footerRow, AppCompatTextView footerText) {
        // The base class must be initialised before any view reference is stored.
        super(_bindingComponent, _root, _localFieldCount);
        this.backButton = backButton;
        this.blurView = blurView;
        this.uploadCard = uploadCard;
        this.titleText = titleText;
        this.previewLayout = previewLayout;
        this.topRow = topRow;
        this.bottomRow = bottomRow;
        // This is the project's own drag-to-dismiss container, not a platform view.
        this.dragLayout = dragLayout;
        this.subtitleText = subtitleText;
        this.hintText = hintText;
        this.previewTint = previewTint;
        this.recentContainer = recentContainer;
        this.recentList = recentList;
        this.uploadRow = uploadRow;
        this.uploadTitle = uploadTitle;
        this.previewImage = previewImage;
        this.inputEdit = inputEdit;
        this.dragImage = dragImage;
        this.cropLayout = cropLayout;
        this.previewDragImage = previewDragImage;
        this.sliderRow = sliderRow;
        this.blurLabel = blurLabel;
        this.opacityRow = opacityRow;
        this.opacityLabel = opacityLabel;
        this.applyButton = applyButton;
        this.applyText = applyText;
        // Typed as a plain View, so it can hold any view, including a Barrier.
        this.bottomBarrier = bottomBarrier;
        this.footerRow = footerRow;
        this.footerText = footerText;
    }
}
