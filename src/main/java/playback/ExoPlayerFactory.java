package playback;

import android.content.Context;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/** Builds the player the chunk engine (PlayerController) plays synthesized speech with. */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * An ExoPlayer for speech that pauses when headphones are unplugged and reports to [listener].
     * Audio focus is left to the reader's media session, so background music can go on beside it.
     */
    public static ExoPlayer create(Context context, Player.Listener listener) {
        ExoPlayer player = new ExoPlayer.Builder(context)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .build(), false)
                .setHandleAudioBecomingNoisy(true)
                .build();
        player.addListener(listener);
        return player;
    }
}
