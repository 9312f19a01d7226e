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

/**
 * Base binding for the PDF settings dialog layout; subclasses pass in views already resolved from
 * that layout.
 */
public abstract class PdfSettingsDialogBinding extends ViewDataBinding {

    @NonNull
    public final SelectableView sampleIcon;

    @NonNull
    public final SelectableLinearLayout fontSizeKnob;

    @NonNull
    public final SelectableView rootLayout;

    @NonNull
    public final FrameLayout sampleListView;

    @NonNull
    public final View codeIcon;

    @NonNull
    public final DragToDismissLayout dataObject;

    @NonNull
    public final SelectableView historyIcon;

    @NonNull
    public final AppCompatImageView tocIcon;

    @NonNull
    public final SelectableLinearLayout noteIcon;

    @NonNull
    public final SelectableView highlightIcon;

    @NonNull
    public final AppCompatImageView sliderListView;

    @NonNull
    public final View splitIcon;

    @NonNull
    public final AppCompatTextView mergeIcon;

    @NonNull
    public final AppCompatTextView lockIcon;

    @NonNull
    public final AppCompatTextView libraryIcon;

    @NonNull
    public final AppCompatTextView openIcon;

    /**
     * Every view argument must be the non-null instance from the layout, because the fields are
     * final and marked NonNull.
     */
    protected PdfSettingsDialogBinding(Object bindingComponent, View root, int fieldCount, SelectableView sampleIcon, SelectableLinearLayout fontSizeKnob, SelectableView rootLayout, FrameLayout sampleListView, View codeIcon, DragToDismissLayout dataObject, SelectableView historyIcon, AppCompatImageView tocIcon, SelectableLinearLayout noteIcon, SelectableView highlightIcon, AppCompatImageView sliderListView, View splitIcon, AppCompatTextView mergeIcon, AppCompatTextView lockIcon, AppCompatTextView libraryIcon, AppCompatTextView openIcon) {
        super(bindingComponent, root, fieldCount);
        this.sampleIcon = sampleIcon;
        this.fontSizeKnob = fontSizeKnob;
        this.rootLayout = rootLayout;
        this.sampleListView = sampleListView;
        this.codeIcon = codeIcon;
        this.dataObject = dataObject;
        this.historyIcon = historyIcon;
        this.tocIcon = tocIcon;
        this.noteIcon = noteIcon;
        this.highlightIcon = highlightIcon;
        this.sliderListView = sliderListView;
        this.splitIcon = splitIcon;
        this.mergeIcon = mergeIcon;
        this.lockIcon = lockIcon;
        this.libraryIcon = libraryIcon;
        this.openIcon = openIcon;
    }

    @NonNull
    public static PdfSettingsDialogBinding bindView(@NonNull View root) {
        // Binds through the process-wide default DataBindingComponent, which may be null when none
        // is set.
        return bindViewWithComponent(root, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static PdfSettingsDialogBinding bindViewWithComponent(@NonNull View root, @Nullable Object bindings) {
        // Binding fails with a cast error unless the root was inflated from dialog_settings_pdf.
        return (PdfSettingsDialogBinding) ViewDataBinding.bind(bindings, root, R.layout.dialog_settings_pdf);
    }
}
