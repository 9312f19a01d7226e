/*
 * Abstract base that holds the five id views of the voice sample preview screen as public finals,
 * set once in the constructor. It also holds the view model, which a subclass writes and
 * getViewModel reads back.
 */
package valnetro.databinding;

import android.view.View;

import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.voicesample.VoiceSamplePreviewViewModel;

/**
 * Base binding of the voice sample preview step (fragment_voice_sample_preview): the play/pause
 * button and its icon, the sample's waveform, re-record and next-step buttons; keeps the view model.
 */
public abstract class VoiceSamplePreviewBinding extends androidx.databinding.ViewDataBinding {
    public final android.widget.FrameLayout playPauseLayout;
    public final androidx.appcompat.widget.AppCompatImageView playPauseIcon;
    public final com.masoudss.lib.WaveformSeekBar waveform;
    public final com.google.android.material.button.MaterialButton reRecordingBtn;
    public final com.google.android.material.button.MaterialButton nextStepBtn;
    /**
     * Null until a subclass's setViewModel runs; FragmentVoiceSamplePreviewBinding writes it from
     * setVariable.
     */
    protected VoiceSamplePreviewViewModel mViewModel;

    protected VoiceSamplePreviewBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.FrameLayout playPauseLayout
        , androidx.appcompat.widget.AppCompatImageView playPauseIcon
        , com.masoudss.lib.WaveformSeekBar waveform
        , com.google.android.material.button.MaterialButton reRecordingBtn
        , com.google.android.material.button.MaterialButton nextStepBtn
    ) {
        // _localFieldCount sizes ViewDataBinding's observable-field slots; the shown subclass
        // passes 0.
        super(_bindingComponent, _root, _localFieldCount);
        this.playPauseLayout = playPauseLayout;
        this.playPauseIcon = playPauseIcon;
        this.waveform = waveform;
        this.reRecordingBtn = reRecordingBtn;
        this.nextStepBtn = nextStepBtn;
    }

    /**
     * Returns whatever was last stored, or null before any view model is set.
     */
    public VoiceSamplePreviewViewModel getViewModel() {
        return mViewModel;
    }
}
