package bririvo

/**
 * 下载状态（密封类）
 */
sealed class DemoAudioDownloadState {
    object NotDownloaded : DemoAudioDownloadState() // 未下载
    object Downloading : DemoAudioDownloadState()   // 下载中
    object Downloaded : DemoAudioDownloadState()    // 已下载
    /**
     * reason carries the failure text. The other states hold no data, so they are singletons.
     */
    data class Failed(val reason: String) : DemoAudioDownloadState() // 失败
}
