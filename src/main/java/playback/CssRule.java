package playback;

import androidx.media3.common.Player;

/**
 * Listener of the chunk engine's player (PlayerController overrides the media3 events it follows:
 * playing, playback state, item transitions, errors). Written from its caller.
 */
public interface CssRule extends Player.Listener {
}
