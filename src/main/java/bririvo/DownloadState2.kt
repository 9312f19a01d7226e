package bririvo

/**
 * 下载状态（密封类）
 */
sealed class DownloadState2 {
    object NotDownloaded : DownloadState2() // 未下载
    object Downloading : DownloadState2()   // 下载中
    object Downloaded : DownloadState2()    // 已下载
    /**
     * reason carries the failure text. The other states hold no data, so they are singletons.
     */
    data class Failed(val reason: String) : DownloadState2() // 失败
}
