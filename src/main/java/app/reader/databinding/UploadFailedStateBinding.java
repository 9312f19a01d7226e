/*
 * Holds the failed-upload state's views as public final fields: close icon, retry button, failure
 * icon and message. A subclass fills them through the protected constructor.
 */
package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class UploadFailedStateBinding extends ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatImageView closeIv;
    public final androidx.appcompat.widget.AppCompatButton retryBtn;
    public final androidx.appcompat.widget.AppCompatImageView uploadFailedIv;
    public final androidx.appcompat.widget.AppCompatTextView uploadFailedTv;

    /**
     * After ViewDataBinding is set up, each view is stored as passed. closeIv and uploadFailedIv
     * share a type, so only the argument order keeps them apart.
     */
    protected UploadFailedStateBinding(Object bindingComponent, View root, int localFieldCount
        , AppCompatImageView closeIv
        , AppCompatButton retryBtn
        , AppCompatImageView uploadFailedIv
        , AppCompatTextView uploadFailedTv
    ) {
        super(bindingComponent, root, localFieldCount);
        this.closeIv = closeIv;
        this.retryBtn = retryBtn;
        this.uploadFailedIv = uploadFailedIv;
        this.uploadFailedTv = uploadFailedTv;
    }

}
