package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

/**
 * InputDialogBinding - 输入对话框绑定
 */
public abstract class InputDialogBinding extends ViewDataBinding {

    public final View backgroundView;

    public final AppCompatTextView titleView;

    public final AppCompatEditText inputField;

    public final MaterialCardView confirmCard;

    public final MaterialCardView cancelCard;

    public final AppCompatTextView hintView;

    public final View separatorView;

    public final AppCompatImageView clearIcon;

    public final AppCompatTextView confirmText;

    public final AppCompatTextView cancelText;

    public final AppCompatTextView messageText;

    /**
     * Views are passed positionally in this order. confirmCard and cancelCard share a type, as do
     * the text views, so a swap still compiles but binds the wrong view.
     */
    protected InputDialogBinding(Object tag, View root, int localFieldCount,
                            View backgroundView,
                            AppCompatTextView titleView,
                            AppCompatEditText inputField,
                            MaterialCardView confirmCard,
                            MaterialCardView cancelCard,
                            AppCompatTextView hintView,
                            View separatorView,
                            AppCompatImageView clearIcon,
                            AppCompatTextView confirmText,
                            AppCompatTextView cancelText,
                            AppCompatTextView messageText) {
        // tag is the binding component, passed straight through to ViewDataBinding.
        super(tag, root, localFieldCount);
        this.backgroundView = backgroundView;
        this.titleView = titleView;
        this.inputField = inputField;
        this.confirmCard = confirmCard;
        this.cancelCard = cancelCard;
        this.hintView = hintView;
        this.separatorView = separatorView;
        this.clearIcon = clearIcon;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.messageText = messageText;
    }
}
