/*
 * Abstract data-binding base for an avatar item layout. It holds the avatar ShapeableImageView,
 * which is fixed at construction, and the nullable CustomVoiceAvatar item that
 * SelectableAvatarItemBinding sets and reads.
 */
package valnetro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.imageview.ShapeableImageView;

import bririvo.VoiceAvatarItem;

public abstract class BaseAvatarItemBinding extends androidx.databinding.ViewDataBinding {

    // views
    @NonNull
    public final ShapeableImageView avatarImage;
    // variables
    @Nullable
    protected VoiceAvatarItem.CustomVoiceAvatar mItem;

    /**
     * The subclass finds the image in the inflated tree and passes it in; this base only stores
     * it.
     */
    protected BaseAvatarItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ShapeableImageView avatarImage
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.avatarImage = avatarImage;
    }
}
