/*
 * Holds the icon, label and divider views of the voice language filter item and inflates
 * item_voice_language_filter into a concrete binding through ViewDataBinding.inflateInternal. The
 * three-argument inflate supplies the default DataBindingComponent and forwards to the deprecated
 * overload.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public abstract class VoiceLanguageFilterBinding extends ViewDataBinding {

    public final AppCompatImageView icon;

    public final AppCompatTextView label;

    /**
     * Typed as a plain View, so only base View methods, such as setting visibility, work without a
     * cast.
     */
    public final View divider;

    protected VoiceLanguageFilterBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatImageView icon, AppCompatTextView label, View divider) {
        super(_bindingComponent, _root, _localFieldCount);
        this.icon = icon;
        this.label = label;
        this.divider = divider;
    }

    public static VoiceLanguageFilterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When the item goes into a RecyclerView, attachToParent must be false, because
        // RecyclerView adds its child views itself.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static VoiceLanguageFilterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, Object component) {
        // Returns the binding that inflateInternal creates for item_voice_language_filter, typed
        // as this class.
        return ViewDataBinding.inflateInternal(inflater, R.layout.item_voice_language_filter, parent, attachToParent, component);
    }
}
