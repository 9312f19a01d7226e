/*
 * Declares the binding type for a layout holding a search AppCompatEditText, two images, a
 * RecyclerView and a FrameLayout, and inflates it from voice_language_filter_dialog; the
 * constructor only stores the views it is given, in order.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviria.app.reader.R;

public abstract class VoiceLanguageFilterDialogBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatEditText etSearch;
    public final androidx.appcompat.widget.AppCompatImageView ivSearch;
    public final androidx.recyclerview.widget.RecyclerView rvLanguages;
    /**
     * The subclass fills this field from the search_clean id at slot 4, not from an id matching
     * the field name.
     */
    public final androidx.appcompat.widget.AppCompatImageView ivSearchClean;
    public final android.widget.FrameLayout viewDragHandle;

    protected VoiceLanguageFilterDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatEditText etSearch
        , androidx.appcompat.widget.AppCompatImageView ivSearch
        , androidx.recyclerview.widget.RecyclerView rvLanguages
        , androidx.appcompat.widget.AppCompatImageView ivSearchClean
        , android.widget.FrameLayout viewDragHandle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.etSearch = etSearch;
        this.ivSearch = ivSearch;
        this.rvLanguages = rvLanguages;
        this.ivSearchClean = ivSearchClean;
        this.viewDragHandle = viewDragHandle;
    }

    @NonNull
    public static VoiceLanguageFilterDialogBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        // Same as the two-argument form, using the default DataBindingComponent.
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static VoiceLanguageFilterDialogBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates without a parent and with attachToRoot false, so no layout params come from a
        // container and the caller must attach the returned root.
        return androidx.databinding.ViewDataBinding.<VoiceLanguageFilterDialogBinding>inflateInternal(inflater, R.layout.voice_language_filter_dialog, null, false, bindingComponent);
    }
}
