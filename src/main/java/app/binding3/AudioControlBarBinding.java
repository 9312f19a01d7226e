/*
 * Holds the views of a playback bar (a cover card with its image and title, a title, a duration
 * text, and play-pause and stop buttons) together with the two state objects it displays. The
 * constructor only stores the seven views after passing the root to the superclass. Both setters
 * are abstract, so a subclass decides how each state is stored and rebound. The getters return the
 * protected fields, which stay null until set.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

import app.ui.state.HomeTtsControlUiState;
import app.ui.state.HomeTtsDurationUiState;

/**
 * Views of the home playback bar (audio_control_bar): cover, titles, duration and the play and
 * stop buttons, with the playback state and the remaining-time state it shows.
 */
public abstract class AudioControlBarBinding extends ViewDataBinding {

    public final MaterialCardView coverContainerCardView;
    public final AppCompatTextView coverTitleText;
    public final AppCompatImageView playPauseButton;
    public final AppCompatImageView coverImageView;
    public final AppCompatImageView stopButton;
    public final AppCompatTextView durationText;
    public final AppCompatTextView titleText;

    /**
     * Playback control state, read back through getPlayerModel.
     */
    @Nullable
    protected HomeTtsControlUiState mPlayerModel;

    /**
     * Despite its name, this field holds the duration state.
     */
    @Nullable
    protected HomeTtsDurationUiState mPlaylistModel;

    protected AudioControlBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
            MaterialCardView coverContainerCardView, AppCompatTextView coverTitleText,
            AppCompatImageView playPauseButton, AppCompatImageView coverImageView,
            AppCompatImageView stopButton, AppCompatTextView durationText, AppCompatTextView titleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.coverContainerCardView = coverContainerCardView;
        this.coverTitleText = coverTitleText;
        this.playPauseButton = playPauseButton;
        this.coverImageView = coverImageView;
        this.stopButton = stopButton;
        this.durationText = durationText;
        this.titleText = titleText;
    }

    /**
     * Each state has its own setter, so either can change without touching the other.
     */
    public abstract void setPlayerModel(@Nullable HomeTtsControlUiState playerModel);

    public abstract void setPlaylistModel(@Nullable HomeTtsDurationUiState playlistModel);

    @Nullable
    public HomeTtsControlUiState getPlayerModel() {
        return mPlayerModel;
    }

    @Nullable
    public HomeTtsDurationUiState getPlaylistModel() {
        return mPlaylistModel;
    }
}
