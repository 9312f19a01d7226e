/*
 * Exposes the views of one voice item row as public final fields: avatar, name and detail text,
 * check and favorite icons, delete and save buttons, and a right-hand area with a more action. The
 * static inflate methods build the row from item_voice_data_clone_voice through the data-binding
 * library. The binding created for that layout fills the fields through the protected constructor.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.voice.VoiceAvatar;

public abstract class BaseValneTroItemBinding extends ViewDataBinding {

    public final com.solviria.app.reader.widget.voice.VoiceAvatar avatar;
    public final com.google.android.material.button.MaterialButton deleteBtn;
    public final com.google.android.material.button.MaterialButton gotoSaveBtn;
    public final androidx.appcompat.widget.AppCompatImageView ivChecked;
    public final androidx.appcompat.widget.AppCompatImageView ivFavorite;
    public final androidx.appcompat.widget.AppCompatTextView nameText;
    public final android.widget.FrameLayout moreActionView;
    public final androidx.appcompat.widget.AppCompatImageView moreIv;
    public final android.widget.FrameLayout rightLayout;
    public final androidx.appcompat.widget.AppCompatTextView detailText;
    /**
     * A slot for a MyVoiceItemUiState that only subclasses can reach; it is not assigned in this
     * class, so it stays null until a subclass stores an item.
     */
    protected com.solviria.feature.valnetro.api.model.MyVoiceItemUiState mVoiceItem;

    /**
     * Stores the ten views in parameter order. deleteBtn and gotoSaveBtn share a type, as do
     * moreActionView and rightLayout, so a swapped argument would still compile and attach the
     * wrong view.
     */
    protected BaseValneTroItemBinding(Object bindingComponent, View root, int localFieldCount
        , VoiceAvatar avatar
        , MaterialButton deleteBtn
        , MaterialButton gotoSaveBtn
        , AppCompatImageView ivChecked
        , AppCompatImageView ivFavorite
        , AppCompatTextView nameText
        , FrameLayout moreActionView
        , AppCompatImageView moreIv
        , FrameLayout rightLayout
        , AppCompatTextView detailText
    ) {
        super(bindingComponent, root, localFieldCount);
        this.avatar = avatar;
        this.deleteBtn = deleteBtn;
        this.gotoSaveBtn = gotoSaveBtn;
        this.ivChecked = ivChecked;
        this.ivFavorite = ivFavorite;
        this.nameText = nameText;
        this.moreActionView = moreActionView;
        this.moreIv = moreIv;
        this.rightLayout = rightLayout;
        this.detailText = detailText;
    }

    /**
     * Delegates with DataBindingUtil's default binding component. attachToRoot decides whether the
     * row is added to root or only takes layout parameters from it.
     */
    public static BaseValneTroItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates item_voice_data_clone_voice through ViewDataBinding.inflateInternal and returns
     * that layout's binding as this type.
     */
    @Deprecated
    public static BaseValneTroItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return ViewDataBinding.inflateInternal(inflater, R.layout.item_voice_data_clone_voice, root, attachToRoot, bindingComponent);
    }

}
