/*
 * Maps download events for one url into the view model's per-url download-state map, and writes to
 * the map only when there is a new state. On completion it also sets the localPath of the matching
 * demo audio and then calls generateWaveSample for that file, in that order, so the path is stored
 * before generateWaveSample runs.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import app.log.ReaderLogger
import com.solviria.app.core.handler.download.IDownloader.DownloadEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import bririvo.DemoAudioDownloadState as DownloadState

class DownloadStateCollector(
    private val model: SaveCloneVoiceViewModel, private val url: String
) : FlowCollector<DownloadEvent> {

    /**
     * Every collected event goes through handleDownloadState, and none is filtered here.
     */
    override suspend fun emit(value: DownloadEvent) {
        handleDownloadState(value)
    }

    /**
     * 处理下载状态变化
     */
    suspend fun handleDownloadState(
        state: DownloadEvent
    ) {
        // A null newState leaves the map untouched, and only repeated Progress events produce one.
        // Idle and Cancelled both reset the state to NotDownloaded.
        val newState: DownloadState? = when (state) {
            DownloadEvent.Idle ->
                DownloadState.NotDownloaded

            is DownloadEvent.Cancelled ->
                DownloadState.NotDownloaded

            is DownloadEvent.Progress -> {
                // 如果还没有进入下载状态，进入下载状态
                if (model.demoAudioDownloadStates.value[url] !is DownloadState.Downloading) {
                    // Only the first Progress event for this url switches to
                    // Downloading; later ticks return null, so the map is not rewritten on every
                    // progress update.
                    ReaderLogger.info(
                        model.javaClass.simpleName,
                        "VM observe Downloading, url=$url"
                    )
                    DownloadState.Downloading
                } else {
                    //已经进入下载状态
                    null
                }
            }

            is DownloadEvent.Completed -> {
                ReaderLogger.info(
                    model.javaClass.simpleName,
                    "VM observe Completed, url=$url, path=${state.filePath}"
                )
                // 下载完成，更新下载状态为已下载
                DownloadState.Downloaded
            }

            is DownloadEvent.Failed -> {
                ReaderLogger.error(
                    model.javaClass.simpleName,
                    "VM observe Failed, url=$url, error=${state.errorMessage}"
                )
                // 下载失败，更新下载状态为失败
                DownloadState.Failed(state.errorMessage)
            }
        }
        //更新下载状态
        newState?.let { downloadState ->
            model.demoAudioDownloadStates.update {
                // Copies the map and replaces one key, so the states of other urls are kept and
                // the StateFlow receives a new map instance instead of an in-place mutation.
                it.toMutableMap().apply {
                    this[url] = downloadState
                }
            }
        }
        // 如果下载完成，更新 localPath
        if (state is DownloadEvent.Completed) {
            // Every audio whose remoteUrl equals this url gets the path, duplicates included, and
            // a null list stays null.
            model.demoAudios.update { list ->
                list?.map { audio ->
                    if (audio.remoteUrl == url) {
                        audio.copy(localPath = state.filePath)
                    } else audio
                }
            }
            // 下载完成后生成波形图
            model.generateWaveSample(url, state.filePath)
        }
    }

}
