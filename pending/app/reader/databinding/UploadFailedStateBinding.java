package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/**
 * View holder for the failed upload state, used as an include in the upload bar.
 */
public abstract class UploadFailedStateBinding extends ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatImageView icon;
    public final androidx.appcompat.widget.AppCompatButton retryButton;
    public final androidx.appcompat.widget.AppCompatImageView statusIcon;
    public final androidx.appcompat.widget.AppCompatTextView messageText;

    /**
     * Fields are assigned once here, in parameter order.
     */
    protected UploadFailedStateBinding(Object bindingComponent, View root, int localFieldCount
        , AppCompatImageView icon
        , AppCompatButton retryButton
        , AppCompatImageView statusIcon
        , AppCompatTextView messageText
    ) {
        super(bindingComponent, root, localFieldCount);
        this.icon = icon;
        this.retryButton = retryButton;
        this.statusIcon = statusIcon;
        this.messageText = messageText;
    }

}
