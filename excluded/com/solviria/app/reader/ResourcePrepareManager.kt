/*
 * Prefetches the reader's voice resources. It fetches the remote voice list, downloads each
 * voice's image and audio into a cache subfolder in batches, and lets callers resolve a voice to a
 * local file or fall back to its remote URL. The downloads and the resolvers are linked only by
 * the "reader_prepare" folder and the "<voiceId>_img" and "<voiceId>_voice" file names, so all
 * three places must change together.
 */
package com.solviria.app.reader

import android.content.Context
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.handler.download.DownloadHandler
import com.solviria.app.core.handler.download.model.DownloadRequest
import com.solviria.app.core.model.Result
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.resource.R
import log.Logger
import util.NameChecker
import com.solviria.app.reader.data.model.ui.VoiceItem
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * 资源预加载管理器
 * 负责预加载阅读器相关资源（如语音、图片等）
 */
class ResourcePrepareManager(
	private val context: Context,
	private val downloadHandler: DownloadHandler
) {

	/**
	 * Lazy, so the folder is created only when the first download request is built.
	 */
	private val cacheDir: File by lazy {
		File(context.cacheDir, "reader_prepare").apply {
			if (!exists()) {
				mkdirs()
			}
		}
	}

	/**
	 * 预加载阅读所需资源（语音、图片等）
	 */
	suspend fun prepareResources() {
		// Cancellation is rethrown; all other exceptions are logged and swallowed, so callers never see a failure.
		try {
			val voiceResult = ReaderRepository.getRemoteVoices()
			when (voiceResult) {
				is Result.Success -> {
					downloadVoiceResources(voiceResult.data)
				}
				else -> {
					// When the remote fetch fails, the local list is only checked for emptiness to
					// decide on the toast; nothing is downloaded.
					val voiceData = ReaderRepository.getLocalVoices()
					if (voiceData.isEmpty()) {
						ToastUtils.t(R.string.str_no_voice_data)
					}
					Logger.error("ResourcePrepareManager", "Failed to get remote voices")
				}

			}

		} catch (e: CancellationException) {
			// Rethrowing keeps the caller's cancellation intact instead of letting the generic
			// catch absorb it.
			throw e
		} catch (e: Exception) {
			e.printStackTrace()
			Logger.error("ResourcePrepareManager", "prepareResources error: ${e.message}")
		}
	}

	/**
	 * 下载语音资源
	 */
	private suspend fun downloadVoiceResources(voices: List<VoiceItem>) {
		coroutineScope {
			// 分批下载，每批最多10个
			val batchSize = 10
			// Example: 25 voices give batches of 10, 10 and 5.
			val batches = voices.chunked(batchSize)

			for (batch in batches) {
				val jobs = batch.map { voice ->
					launch {
						// A failure is logged per voice, so sibling downloads keep running; if the
						// image download throws, that voice's audio is skipped.
						try {
							// 下载图片
							downloadFile(buildImageUrl(voice), "${voice.voiceId}_img")
							// 下载音频
							downloadFile(buildVoiceUrl(voice), "${voice.voiceId}_voice")
						} catch (e: Exception) {
							Logger.error("ResourcePrepareManager", "downloadVoiceResources error for ${voice.voiceId}: ${e.message}")
						}
					}
				}
				// Waits for the whole batch before starting the next, so at most ten voices
				// download at once.
				jobs.joinAll()
			}
		}
	}

	/**
	 * 下载单个文件
	 */
	private suspend fun downloadFile(fileUrl: String, fileName: String) {
		// The file name serves both as the request's first argument and as the target name, which
		// the resolve functions look up.
		val request = DownloadRequest(
			fileName,
			fileUrl,
			cacheDir,
			fileName,
			true
		)
		downloadHandler.download(request)
	}

	/**
	 * 资源定位器 - 负责将 VoiceItem 转为本地/远程路径
	 */
	companion object ResourceLocator {

		private fun buildImageUrl(item: VoiceItem): String {
			// Uses voiceId when NameChecker rejects resourceName.
			val name = if (NameChecker.isInvalid(item.resourceName)) item.voiceId else item.resourceName
			return "https://media.example/static/role/${item.roleDir}/$name.webp"
		}

		private fun buildVoiceUrl(item: VoiceItem): String {
			val name = if (NameChecker.isInvalid(item.resourceName)) item.voiceId else item.resourceName
			return "https://media.example/static/role/${item.roleDir}/$name.wav"
		}

		/**
		 * 首选本地预下载路径；未下载则返回远程 URL
		 */
		fun resolveImagePath(item: VoiceItem): String {
			// Rebuilt from the application context because the companion has no instance; it must
			// match cacheDir's path.
			val dir = File(BaseApp.getContext().cacheDir, "reader_prepare").apply {
				if (!exists()) mkdirs()
			}
			val localFile = File(dir, "${item.voiceId}_img")
			// Only the file's existence is checked, not its completeness.
			return if (localFile.exists()) {
				localFile.absolutePath
			} else {
				buildImageUrl(item)
			}
		}

		fun resolveVoicePath(item: VoiceItem): String {
			val dir = File(BaseApp.getContext().cacheDir, "reader_prepare").apply {
				if (!exists()) mkdirs()
			}
			val localFile = File(dir, "${item.voiceId}_voice")
			return if (localFile.exists()) {
				localFile.absolutePath
			} else {
				buildVoiceUrl(item)
			}
		}

	}

}
