package com.solviria.app.reader.tts

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import app.log.ReaderLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.readium.navigator.media.common.Media3Adapter
import org.readium.navigator.media.common.MediaNavigator
import org.readium.r2.shared.publication.Publication
import kotlin.coroutines.resume

/**
 * Playback service for read-aloud: holds at most one [Session], whose navigator plays through a
 * media3 [MediaSession], so the system media controls and notification follow it.
 * [MediaServiceFacade] starts, binds and releases it.
 */
@UnstableApi
class MediaService : MediaSessionService() {

    /** An open read-aloud session: the navigator playing [publication] and its media session. */
    class Session(
        val navigator: MediaNavigator<*, *, *>,
        val publication: Publication,
        val mediaSession: MediaSession,
        val nativeChapterCount: Int?,
    )

    /** Local binder handed to the app's own clients. */
    inner class Binder : android.os.Binder() {

        internal var connection: ServiceConnection? = null

        fun session(): StateFlow<Session?> = sessionState.asStateFlow()

        /** Replaces any open session with one for [navigator]; [sessionId] becomes the media session id. */
        fun <N> open(
            navigator: N,
            publication: Publication,
            sessionId: String,
            nativeChapterCount: Int?,
        ) where N : MediaNavigator<*, *, *>, N : Media3Adapter {
            closeSession()
            val builder = MediaSession.Builder(applicationContext, navigator.asMedia3Player())
                .setId(sessionId)
            sessionActivityIntent()?.let { builder.setSessionActivity(it) }
            val mediaSession = builder.build()
            addSession(mediaSession)
            sessionState.value = Session(navigator, publication, mediaSession, nativeChapterCount)
            ReaderLogger.debug(TAG, "session opened id=$sessionId")
        }

        /** Closes the open session, if any, and releases its media session. */
        fun release() {
            closeSession()
        }

        /** Unbinds the client that bound this binder through [bind]. */
        fun unbind() {
            connection?.let { conn ->
                connection = null
                runCatching { applicationContext.unbindService(conn) }
            }
        }
    }

    private val sessionState = MutableStateFlow<Session?>(null)
    private val binder = Binder()

    private fun closeSession() {
        val session = sessionState.value ?: return
        sessionState.value = null
        removeSession(session.mediaSession)
        session.mediaSession.release()
        (session.navigator as? AutoCloseable)?.close()
        ReaderLogger.debug(TAG, "session closed id=${session.mediaSession.id}")
    }

    private fun sessionActivityIntent(): PendingIntent? {
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        return PendingIntent.getActivity(
            this,
            0,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        sessionState.value?.mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Nothing plays any more once the task is gone and no session is open.
        if (sessionState.value == null) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        closeSession()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MediaService"

        fun startService(application: Application) {
            application.startService(Intent(application, MediaService::class.java))
        }

        fun stopService(application: Application) {
            application.stopService(Intent(application, MediaService::class.java))
        }

        /** Binds the running service and returns its [Binder]. */
        suspend fun bind(application: Application): Binder =
            suspendCancellableCoroutine { cont ->
                val connection = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        val binder = service as Binder
                        binder.connection = this
                        if (cont.isActive) cont.resume(binder)
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {}
                }
                val bound = application.bindService(
                    Intent(application, MediaService::class.java),
                    connection,
                    Context.BIND_AUTO_CREATE,
                )
                if (!bound) {
                    cont.cancel(IllegalStateException("MediaService could not be bound"))
                }
                cont.invokeOnCancellation { runCatching { application.unbindService(connection) } }
            }
    }
}
