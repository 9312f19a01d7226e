/*
 * Exposes the views of a PDF settings dialog layout as sixteen public final fields, and offers
 * static helpers that bind an already inflated view to this type. bindView uses the default
 * DataBindingComponent and goes through bindViewWithComponent. That method asks
 * ViewDataBinding.bind for the binding registered for R.layout.dialog_settings_pdf and casts the
 * result.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.core.uicommon.widget.SelectableView;
import com.solviria.app.reader.R;

public abstract class PdfSettingsDialogBinding extends ViewDataBinding {

    @NonNull
    public final SelectableView colorBlack;

    @NonNull
    public final SelectableLinearLayout colorLayout;

    @NonNull
    public final SelectableView colorWhite;

    @NonNull
    public final FrameLayout flytCancel;

    @NonNull
    public final View ivClose;

    /**
     * The content container is typed as DragToDismissLayout, so callers can use that class's own
     * methods through this field without a cast.
     */
    @NonNull
    public final DragToDismissLayout llContent;

    @NonNull
    public final SelectableView pageTurnAround;

    @NonNull
    public final AppCompatImageView pageTurnAroundIcon;

    @NonNull
    public final SelectableLinearLayout pageTurnLayout;

    @NonNull
    public final SelectableView pageTurnScroll;

    @NonNull
    public final AppCompatImageView pageTurnScrollIcon;

    @NonNull
    public final View spaceView;

    @NonNull
    public final AppCompatTextView tvLabelColor;

    @NonNull
    public final AppCompatTextView tvLabelPageTurn;

    @NonNull
    public final AppCompatTextView tvPageTurnAround;

    @NonNull
    public final AppCompatTextView tvPageTurnScroll;

    protected PdfSettingsDialogBinding(Object bindingComponent, View root, int fieldCount, SelectableView colorBlack, SelectableLinearLayout colorLayout, SelectableView colorWhite, FrameLayout flytCancel, View ivClose, DragToDismissLayout llContent, SelectableView pageTurnAround, AppCompatImageView pageTurnAroundIcon, SelectableLinearLayout pageTurnLayout, SelectableView pageTurnScroll, AppCompatImageView pageTurnScrollIcon, View spaceView, AppCompatTextView tvLabelColor, AppCompatTextView tvLabelPageTurn, AppCompatTextView tvPageTurnAround, AppCompatTextView tvPageTurnScroll) {
        // Each argument is stored as is. The parameter order alone decides which view lands in
        // which field, so two views of the same type passed in swapped order would not be caught
        // here.
        super(bindingComponent, root, fieldCount);
        this.colorBlack = colorBlack;
        this.colorLayout = colorLayout;
        this.colorWhite = colorWhite;
        this.flytCancel = flytCancel;
        this.ivClose = ivClose;
        this.llContent = llContent;
        this.pageTurnAround = pageTurnAround;
        this.pageTurnAroundIcon = pageTurnAroundIcon;
        this.pageTurnLayout = pageTurnLayout;
        this.pageTurnScroll = pageTurnScroll;
        this.pageTurnScrollIcon = pageTurnScrollIcon;
        this.spaceView = spaceView;
        this.tvLabelColor = tvLabelColor;
        this.tvLabelPageTurn = tvLabelPageTurn;
        this.tvPageTurnAround = tvPageTurnAround;
        this.tvPageTurnScroll = tvPageTurnScroll;
    }

    @NonNull
    public static PdfSettingsDialogBinding bindView(@NonNull View root) {
        // The root must come from the dialog_settings_pdf layout; the cast below only succeeds if
        // the binding made for that layout is a PdfSettingsDialogBinding.
        return bindViewWithComponent(root, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static PdfSettingsDialogBinding bindViewWithComponent(@NonNull View root, @Nullable Object bindings) {
        return (PdfSettingsDialogBinding) ViewDataBinding.bind(bindings, root, R.layout.dialog_settings_pdf);
    }
}
