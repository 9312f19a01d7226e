package com.solviria.app.reader.widget

import android.content.Context
import android.net.Uri
import android.view.View
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun renderCurrentBackgroundState(
	appContext: Context,
	state: BackgroundImageState?
): BackgroundImageState = withContext(Dispatchers.IO) {
	CustomBackgroundImageProcessor.renderAndSaveBackground(appContext, state)
}

private suspend fun importGalleryBackground(
	appContext: Context,
	uri: Uri
): BackgroundImageState? = withContext(Dispatchers.IO) {
	CustomBackgroundImageProcessor.importBackgroundImage(appContext, uri)
}

private suspend fun renderCurrentStateJob(
	fragment: CustomBackgroundImageFragment,
	appContext: Context,
	delayMs: Long,
	markUnsaved: Boolean
) {
	// A zero or negative delay renders at once; a positive one lets a cancelled job drop out
	// before any rendering work starts.
	if (delayMs > 0) {
		delay(delayMs)
	}
	val renderedState = renderCurrentBackgroundState(appContext, fragment.currentState)
	// The rendered result replaces the fragment state before the preview refresh below, so the
	// preview reads the new state.
	fragment.currentState = renderedState
	if (markUnsaved) {
		fragment.setUnsaved(true)
	}
	fragment.refreshPreviewImageForHost()
	fragment.updateRecentImagesVisibility()
	// The listener hears only about states that carry an image; a render without one still
	// refreshes the preview but stays silent.
	if (renderedState.hasImage()) {
		fragment.stateListener?.invoke(renderedState)
	}
}

private suspend fun renderRealtimeSliderPreviewJob(
	fragment: CustomBackgroundImageFragment,
	requestId: Int,
	appContext: Context,
	state: BackgroundImageState
) {
	// A null bitmap ends the job with the current preview left as it is.
	val previewBitmap = withContext(Dispatchers.IO) {
		CustomBackgroundImageProcessor.renderBackgroundBitmap(appContext, state)
	} ?: return
	// A newer slider request has started; this result is stale.
	if (requestId != fragment.renderSequence) {
		// The stale bitmap is never shown, so it is recycled here rather than left for the host.
		previewBitmap.recycle()
		return
	}
	fragment.showPreviewBitmapForHost(previewBitmap)
}

private class ShowPreviewRunnable(
	private val fragment: CustomBackgroundImageFragment
) : Runnable {
	override fun run() {
		fragment.binding.ivPreview.visibility = View.VISIBLE
		fragment.finishDragPreviewForHost()
	}
}

private class ResetPreviewRunnable(
	private val fragment: CustomBackgroundImageFragment
) : Runnable {
	override fun run() {
		fragment.cancelRealtimePreview()
		fragment.refreshPreviewBlurForHost()
		fragment.binding.ivPreview.visibility = View.VISIBLE
		fragment.finishDragPreviewForHost()
	}
}

private class PreviewDragRunnable(
	private val fragment: CustomBackgroundImageFragment
) : Runnable {
	override fun run() {
		fragment.applyPreviewMatrixForHost(fragment.binding.ivPreviewDrag)
		fragment.refreshDragBlurForHost()
	}
}
