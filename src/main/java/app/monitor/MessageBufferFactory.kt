/*
 * Returns a new MonitorMappedLogCacheFactory from each getCallback call; UploadServiceFactory
 * passes it to metrics uploaders.
 */
package app.monitor

import app.logging.export.CallbackSource
import app.logging.zip.LogCacheFactory
import com.evtanix.android.monitor.uploads.buffer.message.MonitorMappedLogCacheFactory

class MessageBufferFactory : CallbackSource {
    override fun getCallback(): LogCacheFactory {
        return MonitorMappedLogCacheFactory()
    }
}
