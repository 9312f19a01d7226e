/*
 * Base binding that stores four views of a row layout in public final fields: two images, a button
 * and a linear layout. It passes the component, root and observed-field count on to
 * ViewDataBinding.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

public abstract class ButtonRowBinding extends ViewDataBinding {
    public final AppCompatImageView closeIv;
    public final MaterialButton confirmBtn;
    public final AppCompatImageView noMorePromptIv;
    public final LinearLayout noMorePromptLayout;

    /**
     * Each view argument is stored in the field at the same position, for example badge into
     * noMorePromptIv.
     */
    protected ButtonRowBinding(Object _bindingComponent, View _root, int _localFieldCount,
        AppCompatImageView icon, MaterialButton actionButton, AppCompatImageView badge,
        LinearLayout container) {
        super(_bindingComponent, _root, _localFieldCount);
        this.closeIv = icon;
        this.confirmBtn = actionButton;
        this.noMorePromptIv = badge;
        this.noMorePromptLayout = container;
    }
}
