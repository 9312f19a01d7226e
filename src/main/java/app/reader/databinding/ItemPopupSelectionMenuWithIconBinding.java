package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout item_popup_selection_menu_with_icon (a selection-menu button: icon over text);
 * ItemIconTextBinding binds it. Fields are named after the layout ids.
 */
public abstract class ItemPopupSelectionMenuWithIconBinding extends ViewDataBinding {

    @NonNull
    public final AppCompatTextView contentTv;

    @NonNull
    public final AppCompatImageView ivIcon;

    protected ItemPopupSelectionMenuWithIconBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppCompatTextView contentTv, AppCompatImageView ivIcon) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentTv = contentTv;
        this.ivIcon = ivIcon;
    }
}
