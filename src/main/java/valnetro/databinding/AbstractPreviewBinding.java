/*
 * Base for a media-preview binding that exposes a title, a button, an icon, a frame and a
 * WaveformSeekBar, plus a MediaFilePreviewViewModel. The constructor copies the five views, in
 * parameter order, into public final fields. The subclass chooses which mapped view goes to each
 * parameter, and a wrong cast fails in the subclass before this runs.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.mediafile.MediaFilePreviewViewModel;

public abstract class AbstractPreviewBinding extends androidx.databinding.ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final com.google.android.material.button.MaterialButton button;
    public final androidx.appcompat.widget.AppCompatImageView iconImage;
    public final android.widget.FrameLayout frame;
    public final com.masoudss.lib.WaveformSeekBar waveform;
    /**
     * Assigned by the subclass setter, and null until then.
     */
    protected MediaFilePreviewViewModel mModel;

    protected AbstractPreviewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatTextView titleText
        , com.google.android.material.button.MaterialButton button
        , androidx.appcompat.widget.AppCompatImageView iconImage
        , android.widget.FrameLayout frame
        , com.masoudss.lib.WaveformSeekBar waveform
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.button = button;
        this.iconImage = iconImage;
        this.frame = frame;
        this.waveform = waveform;
    }
}
