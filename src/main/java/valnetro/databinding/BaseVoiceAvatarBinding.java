/*
 * Abstract data-binding base that exposes no views and holds the nullable AddVoiceAvatar item.
 * VoiceAvatarBinding sets it through setItem and reads it when the avatar is clicked.
 */
package valnetro.databinding;

import android.view.View;

import androidx.annotation.Nullable;

import bririvo.VoiceAvatarItem;

public abstract class BaseVoiceAvatarBinding extends androidx.databinding.ViewDataBinding {

    // variables
    @Nullable
    protected VoiceAvatarItem.AddVoiceAvatar mItem;

    protected BaseVoiceAvatarBinding(Object _bindingComponent, View _root, int _localFieldCount
        ) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
