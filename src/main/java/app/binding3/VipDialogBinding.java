/*
 * Holds the fourteen views of a dialog layout as public fields for subclasses and callers: two
 * cards, a drag-to-dismiss wrapper, icons, rows, a list and several texts. It binds no data
 * itself.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.textview.DrawableCenterTextView;
import com.solviria.app.core.uicommon.widget.MidThicknessTextView;

public abstract class VipDialogBinding extends ViewDataBinding {
    /**
     * The two cards share a type, so swapping the topCard and bottomCard arguments still compiles
     * but binds them the wrong way round.
     */
    public final com.google.android.material.card.MaterialCardView topCard;
    public final com.google.android.material.card.MaterialCardView bottomCard;
    public final FrameLayout contentFrame;
    public final DragToDismissLayout dragLayout;
    /**
     * closeIcon and shareIcon share a type, as do the three LinearLayout fields, so the compiler
     * does not catch their arguments given in the wrong order.
     */
    public final AppCompatImageView closeIcon;
    public final AppCompatImageView shareIcon;
    public final LinearLayout buttonsLayout;
    public final LinearLayout removeRowRoot;
    public final LinearLayout footerLayout;
    public final RecyclerView recyclerView;
    public final DrawableCenterTextView titleText;
    public final AppCompatTextView subtitleText;
    public final AppCompatTextView messageText;
    public final MidThicknessTextView wordText;

    /**
     * Views are positional: each argument after the local field count is stored in the field at
     * the same position, so subclasses must pass them in this order.
     */
    protected VipDialogBinding(
        Object _bindingComponent,
        View _root,
        int _localFieldCount,
        com.google.android.material.card.MaterialCardView topCard,
        com.google.android.material.card.MaterialCardView bottomCard,
        FrameLayout contentFrame,
        DragToDismissLayout dragLayout,
        AppCompatImageView closeIcon,
        AppCompatImageView shareIcon,
        LinearLayout buttonsLayout,
        LinearLayout contentLayout,
        LinearLayout footerLayout,
        RecyclerView recyclerView,
        DrawableCenterTextView titleText,
        AppCompatTextView subtitleText,
        AppCompatTextView messageText,
        MidThicknessTextView wordText
    ) {
        // The framework base takes the component, the root and the number of observed local
        // fields.
        super(_bindingComponent, _root, _localFieldCount);
        this.topCard = topCard;
        this.bottomCard = bottomCard;
        this.contentFrame = contentFrame;
        this.dragLayout = dragLayout;
        this.closeIcon = closeIcon;
        this.shareIcon = shareIcon;
        this.buttonsLayout = buttonsLayout;
        // The contentLayout argument is stored in removeRowRoot.
        this.removeRowRoot = contentLayout;
        this.footerLayout = footerLayout;
        this.recyclerView = recyclerView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.messageText = messageText;
        this.wordText = wordText;
    }
}
