/*
 * Abstract data-binding base for an item layout that exposes no views. It holds only the nullable
 * DefaultVoiceAvatar item, which LanguageItemBinding binds and reads on clicks.
 */
package valnetro.databinding;

import android.view.View;

import androidx.annotation.Nullable;

import bririvo.VoiceAvatarItem;

public abstract class BaseLanguageItemBinding extends androidx.databinding.ViewDataBinding {

    // variables
    @Nullable
    protected VoiceAvatarItem.DefaultVoiceAvatar mItem;

    protected BaseLanguageItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        ) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
