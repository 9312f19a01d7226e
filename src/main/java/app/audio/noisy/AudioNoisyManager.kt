/*
 * Listens for the platform's audio-becoming-noisy broadcast and tells a listener, so playback can
 * pause before sound moves to the speaker. setEnabled registers or unregisters one receiver on the
 * application context. The receiver reads the registered flag that setEnabled sets and forwards
 * the broadcast only while it is true. A call that would repeat the current state is logged and
 * ignored.
 */
package app.audio.noisy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import logging.AppLog

/** Where this manager's log lines go: the app log. */
private val AppLog.sink: AppLog get() = this

class AudioNoisyManager(
    context: Context,
    listener: NoisyListener
) {
    /**
     * Holding the application context keeps the registration apart from the lifetime of whatever
     * context the caller passed in.
     */
    private val context = context.applicationContext
    private val receiver = NoisyReceiver(listener)
    /**
     * Stops the receiver from being registered twice, or unregistered while it is not registered,
     * which the platform rejects with an exception.
     */
    private var registered = false

    fun setEnabled(enabled: Boolean) {
        if (enabled && !registered) {
            this.context.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            registered = true
            AppLog.sink.log("AudioBecomingNoisyManager: receiver registered")
        } else if (!enabled && registered) {
            this.context.unregisterReceiver(receiver)
            registered = false
            AppLog.sink.log("AudioBecomingNoisyManager: receiver unregistered")
        } else {
            AppLog.sink.log(
                "AudioBecomingNoisyManager: setEnabled ignored, enabled=%s, registered=%s",
                enabled,
                registered
            )
        }
    }

    private inner class NoisyReceiver(private val listener: NoisyListener) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                AppLog.sink.log("AudioBecomingNoisyReceiver: received ACTION_AUDIO_BECOMING_NOISY, pause immediately to avoid speaker playback")
                // Reads the flag set by setEnabled, so no broadcast reaches the listener once the
                // manager has been disabled.
                if (registered) {
                    AppLog.sink.log("AudioBecomingNoisyReceiver: notify listener to pause playback")
                    listener.onBecomingNoisy()
                } else {
                    AppLog.sink.log("AudioBecomingNoisyReceiver: skip notify because receiver is unregistered")
                }
            }
        }
    }

    interface NoisyListener {
        fun onBecomingNoisy()
    }
}
