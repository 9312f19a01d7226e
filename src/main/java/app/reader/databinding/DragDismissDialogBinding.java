package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

/**
 * 拖拽关闭弹窗布局绑定。
 *
 * <p>根布局为 {@link DragToDismissLayout}，内部包含：</p>
 * <ul>
 *   <li>拖拽指示条（{@code dragHandleView}）</li>
 *   <li>内容区（{@code contentRoot}）</li>
 *   <li>操作栏：复制文本（{@code copyTextLayout}）和导出 TXT（{@code exportTxtLayout}）</li>
 * </ul>
 */
public abstract class DragDismissDialogBinding extends ViewDataBinding {

    /** 内容根容器。 */
    public final ConstraintLayout contentRoot;

    /**
     * 复制文本按钮容器。
     */
    public final LinearLayout copyTextLayout;

    /**
     * 拖拽指示条。
     */
    public final View dragHandleView;

    /**
     * 导出 TXT 按钮容器。
     */
    public final LinearLayout exportTxtLayout;

    /**
     * 根布局：拖拽关闭容器。
     */
    public final DragToDismissLayout dragToDismissLayout;

    /**
     * The three leading arguments are forwarded unchanged to the ViewDataBinding base; the rest are the views
     * found in the inflated layout.
     */
    protected DragDismissDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                       ConstraintLayout contentRoot, LinearLayout copyTextLayout,
                                       View dragHandleView, LinearLayout exportTxtLayout,
                                       DragToDismissLayout dragToDismissLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentRoot = contentRoot;
        this.copyTextLayout = copyTextLayout;
        this.dragHandleView = dragHandleView;
        this.exportTxtLayout = exportTxtLayout;
        this.dragToDismissLayout = dragToDismissLayout;
    }

}
