/*
 * Abstract data binding for the voice sample recording screen. It holds the record button, the
 * sample text container and the waveform seek bar, plus the recording view model variable that a
 * generated implementation sets.
 */
package valnetro.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.masoudss.lib.WaveformSeekBar;
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record.VoiceSampleRecordViewModel;
import com.solviria.feature.valnetro.impl.widget.RecordButton;

public abstract class VoiceSampleRecordBinding extends ViewDataBinding {
  @NonNull
  public final RecordButton recordBtn;

  @NonNull
  public final LinearLayout sampleTextContainer;

  @NonNull
  public final WaveformSeekBar waveformSeekBar;

  /**
   * Filled by setViewModel when the layout variable voiceSampleViewModel is set.
   */
  protected VoiceSampleRecordViewModel viewModel;

  protected VoiceSampleRecordBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecordButton recordBtn, LinearLayout sampleTextContainer, WaveformSeekBar waveformSeekBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recordBtn = recordBtn;
    this.sampleTextContainer = sampleTextContainer;
    this.waveformSeekBar = waveformSeekBar;
  }
}
