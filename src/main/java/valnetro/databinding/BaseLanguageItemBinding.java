package valnetro.databinding;

import android.view.View;

import androidx.annotation.Nullable;

import bririvo.VoiceAvatar2;

/**
 * Base binding for a default voice avatar cell in the language list.
 */
public abstract class BaseLanguageItemBinding extends androidx.databinding.ViewDataBinding {

    // variables
    @Nullable
    protected VoiceAvatar2.DefaultVoiceAvatar mItem;

    protected BaseLanguageItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        ) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
