/*
 * Wraps a layout whose only exposed view is chipText and provides static inflate methods for
 * R.layout.item_voice_filter_chip. The short overload fills in DataBindingUtil's default component
 * and delegates to the deprecated one, which inflates through ViewDataBinding.inflateInternal and
 * casts the result.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public abstract class VoiceFilterChipBinding extends ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatTextView chipText;

    protected VoiceFilterChipBinding(Object _bindingComponent, View _root,
        int _localFieldCount, androidx.appcompat.widget.AppCompatTextView chipText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chipText = chipText;
    }

    public static VoiceFilterChipBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot) {
        // The default component is null unless one was registered with
        // DataBindingUtil.setDefaultComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static VoiceFilterChipBinding inflate(LayoutInflater inflater,
        ViewGroup root, boolean attachToRoot,
        Object bindingComponent) {
        // The cast holds only while this layout id is bound to a subclass of this class; another
        // id would throw ClassCastException.
        return (VoiceFilterChipBinding)inflateInternal(inflater, R.layout.item_voice_filter_chip, root, attachToRoot, bindingComponent);
    }
}
