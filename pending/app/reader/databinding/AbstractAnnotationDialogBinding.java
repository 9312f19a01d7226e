package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.edittext.ActionEditText;

/**
 * Base binding for the annotation dialog: holds final references to its views, which a subclass
 * supplies from a single inflation.
 */
public abstract class AbstractAnnotationDialogBinding extends ViewDataBinding {

    public final AppCompatTextView titleText;
    public final AppCompatImageView iconImage;
    public final MaterialCardView cardView;
    public final ActionEditText editText;
    public final TextView subtitleText;
    public final FrameLayout containerLayout;
    public final DragToDismissLayout dragLayout;
    public final ConstraintLayout contentLayout;
    public final AppCompatImageView closeIcon;
    public final RecyclerView listView;
    public final AppCompatTextView hintText;
    public final RecyclerView previewList;
    public final ShapeableImageView avatarImage;

    /**
     * As with the other bases, arguments must follow this parameter order; the two RecyclerViews
     * and the two AppCompatImageViews can be swapped with no cast failure.
     */
    protected AbstractAnnotationDialogBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatTextView titleText, AppCompatImageView iconImage, MaterialCardView cardView, ActionEditText editText, TextView subtitleText, FrameLayout containerLayout, DragToDismissLayout dragLayout, ConstraintLayout contentLayout, AppCompatImageView closeIcon, RecyclerView listView, AppCompatTextView hintText, RecyclerView previewList, ShapeableImageView avatarImage) {
        // The parent is built first so the root and the field count are set before the views are
        // stored.
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.iconImage = iconImage;
        this.cardView = cardView;
        this.editText = editText;
        this.subtitleText = subtitleText;
        this.containerLayout = containerLayout;
        this.dragLayout = dragLayout;
        this.contentLayout = contentLayout;
        this.closeIcon = closeIcon;
        this.listView = listView;
        this.hintText = hintText;
        this.previewList = previewList;
        this.avatarImage = avatarImage;
    }
}
