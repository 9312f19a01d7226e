/*
 * Abstract data-binding base for a player card. It exposes the card, an inner LinearLayout, a
 * play/pause icon inside its FrameLayout, a loading indicator and a WaveformSeekBar, and it holds
 * the nullable DemoVoiceUIState that PlayerBinding binds. PlayerBinding drives only the inner
 * layout's content description and selected state from that state. The other views are plain
 * references set once in the constructor.
 */
package valnetro.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;
import com.masoudss.lib.WaveformSeekBar;
import com.solviria.app.core.uicommon.widget.LoadingIndicatorView;

import bririvo.DemoVoiceUIState;

public abstract class BasePlayerBinding extends androidx.databinding.ViewDataBinding {

    // views
    @NonNull
    public final LoadingIndicatorView loadingView;
    @NonNull
    public final AppCompatImageView playPauseIv;
    @NonNull
    public final LinearLayout playerLayout;
    @NonNull
    public final MaterialCardView cardView;
    @NonNull
    public final FrameLayout playPauseLayout;
    @NonNull
    public final WaveformSeekBar waveformSeekBar;
    // variables
    @Nullable
    protected DemoVoiceUIState mPlayer;

    /**
     * PlayerBinding passes playerLayout and cardView from slots 1 and 0, which are not in its id
     * map, and clears their tags after this call.
     */
    protected BasePlayerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout playerLayout
        , LoadingIndicatorView loadingView
        , MaterialCardView cardView
        , AppCompatImageView playPauseIv
        , FrameLayout playPauseLayout
        , WaveformSeekBar waveformSeekBar
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.playerLayout = playerLayout;
        this.loadingView = loadingView;
        this.cardView = cardView;
        this.playPauseIv = playPauseIv;
        this.playPauseLayout = playPauseLayout;
        this.waveformSeekBar = waveformSeekBar;
    }
}
