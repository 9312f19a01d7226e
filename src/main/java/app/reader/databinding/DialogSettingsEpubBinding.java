/*
 * Abstract binding for the dialog_settings_epub layout. It holds final references to five views of
 * that layout and offers static bind methods that attach a binding to a view that is already
 * inflated. A concrete subclass finds the views and passes them to the protected constructor, and
 * callers read the public fields instead of looking views up by id.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.reader.R;

/**
 * DialogSettingsEpubBinding - EPUB 设置面板弹窗绑定（dialog_settings_epub 布局）
 */
public abstract class DialogSettingsEpubBinding extends ViewDataBinding {

    public final FrameLayout flytCancel;
    public final FrameLayout fragmentContainer;
    public final View ivClose;
    public final DragToDismissLayout llContent;
    public final View spaceView;

    /**
     * Views are passed in this order: flytCancel, fragmentContainer, ivClose, llContent,
     * spaceView. The two FrameLayout parameters share a type, so swapping them still compiles but
     * binds the wrong view.
     */
    protected DialogSettingsEpubBinding(Object bindingComponent, View root, int localFieldCount,
                                         FrameLayout flytCancel, FrameLayout fragmentContainer,
                                         View ivClose, DragToDismissLayout llContent,
                                         View spaceView) {
        super(bindingComponent, root, localFieldCount);
        this.flytCancel = flytCancel;
        this.fragmentContainer = fragmentContainer;
        this.ivClose = ivClose;
        this.llContent = llContent;
        this.spaceView = spaceView;
    }

    public static DialogSettingsEpubBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static DialogSettingsEpubBinding bind(View view, Object bindingComponent) {
        // The library resolves the binding for the view under this layout id, and the cast assumes
        // the layout maps to this class.
        return (DialogSettingsEpubBinding) bind(bindingComponent, view, R.layout.dialog_settings_epub);
    }
}
