package download

import com.solviria.app.core.handler.download.Downloader
import com.solviria.app.core.handler.download.IDownloader
import okhttp3.OkHttpClient

/**
 * The process-wide file downloader: one [Downloader] on its own OkHttp client, built on first use,
 * so downloads share one queue and one concurrency limit.
 */
object DownloaderProvider {
    private val downloader: IDownloader by lazy { Downloader(OkHttpClient()) }

    fun get(): IDownloader = downloader
}
