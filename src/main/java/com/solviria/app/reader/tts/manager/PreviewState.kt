/*
 * Preview playback state: stopped, or playing a given URL.
 */
package com.solviria.app.reader.tts.manager

public sealed class PreviewState {
    public object Stopped : PreviewState()
    public data class Playing(val url: String) : PreviewState()
}
