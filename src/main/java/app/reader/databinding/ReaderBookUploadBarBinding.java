/*
 * Abstract binding for R.layout.reader_book_upload_bar: a FrameLayout plus three nested bindings,
 * with inflate helpers that go through ViewDataBinding.inflateInternal.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * 书籍上传栏布局。
 *
 * <p>根布局为 {@link FrameLayout}，包含三个子布局绑定：
 * {@code uploadProgressView}、{@code uploadStatusView}、{@code uploadActionView}。</p>
 *
 * <p><b>文件位置</b>：{@code res/layout/reader_book_upload_bar.xml}</p>
 */
public abstract class ReaderBookUploadBarBinding extends ViewDataBinding {

    /** 根布局。 */
    public final FrameLayout stateContainer;

    /**
     * A nested binding of type UploadFailedStateBinding, giving access to that layout's views.
     */
    public final UploadFailedStateBinding uploadProgressView;

    public final IconTextBinding uploadStatusView;

    public final IconLabelBinding uploadActionView;

    /**
     * The first three arguments go to the ViewDataBinding base; the container and the three nested
     * bindings are stored as given.
     */
    protected ReaderBookUploadBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
            FrameLayout stateContainer, UploadFailedStateBinding uploadProgressView, IconTextBinding uploadStatusView,
            IconLabelBinding uploadActionView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.stateContainer = stateContainer;
        this.uploadProgressView = uploadProgressView;
        this.uploadStatusView = uploadStatusView;
        this.uploadActionView = uploadActionView;
    }

    @NonNull
    public static ReaderBookUploadBarBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup root,
            boolean attachToRoot) {
        // Uses DataBindingUtil.getDefaultComponent() as the binding component, so callers that set
        // none get the app-wide default.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ReaderBookUploadBarBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup root,
                                                     boolean attachToRoot, @Nullable Object _bindingComponent) {
        // inflateInternal inflates the layout into root, attaching it when attachToRoot is true,
        // and the result is cast; this requires the layout to be bound to this class.
        return (ReaderBookUploadBarBinding)ViewDataBinding.inflateInternal(inflater, R.layout.reader_book_upload_bar, root, attachToRoot, _bindingComponent);
    }

}
