/*
 * Names the two playback engines that synthesized speech can use.
 */
package com.zenvivo.customSynthesize.library.synthesize;

public enum SpeakerEngine {

    /**
     * 使用ExoPlayer
     */
    EXO_PLAYER,
    
    /**
     * 使用MediaPlayer
     */
    MEDIA_PLAYER
}
