/*
 * Runs a panel where a picture becomes the reading background: the user picks one from the gallery
 * or the recent list, drags it to move the focus point, and sets blur and opacity. Every edit
 * replaces currentState, and then scheduleRender runs renderCurrentStateJob, which renders and
 * saves off the main thread, writes the result back, refreshes both previews and notifies
 * stateListener. While a slider moves, only a preview bitmap is rendered, and renderSequence
 * discards results that are out of date. The top-level jobs and runnables change the fragment only
 * through its public members, and every coroutine runs in viewLifecycleOwner's scope.
 */
package com.solviria.app.reader.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.reader.background.BackgroundImageAdapter
import app.reader.databinding.CustomBackgroundBinding
import com.solviria.app.reader.R
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A null state is rendered as a default BackgroundImageState, and the processor's returned state
 * is what becomes currentState.
 */
private suspend fun renderCurrentBackgroundState(
    appContext: Context,
    state: BackgroundImageState?
): BackgroundImageState = withContext(Dispatchers.IO) {
    CustomBackgroundImageProcessor.renderAndSaveBackground(appContext, state ?: BackgroundImageState())
}

/**
 * The caller turns both a null result and a thrown exception into doing nothing.
 */
private suspend fun importGalleryBackground(
    appContext: Context,
    uri: Uri
): BackgroundImageState? = withContext(Dispatchers.IO) {
    CustomBackgroundImageProcessor.importBackgroundImage(appContext, uri)
}

/**
 * delay is cancellable, so when scheduleRender cancels this job during the wait, only the last of
 * several quick changes renders. For example, two slider commits 100 ms apart with delayMs 300
 * produce one render.
 */
private suspend fun renderCurrentStateJob(
    fragment: CustomBackgroundImageFragment,
    appContext: Context,
    delayMs: Long,
    markUnsaved: Boolean
) {
    if (delayMs > 0) {
        delay(delayMs)
    }
    // currentState is read after the delay, so edits made during the wait are part of this render.
    val renderedState = renderCurrentBackgroundState(appContext, fragment.currentState)
    fragment.currentState = renderedState
    if (markUnsaved) {
        fragment.setUnsaved(true)
    }
    fragment.refreshPreviewImageForHost()
    fragment.updateRecentImagesVisibility()
    // The listener hears only rendered states that carry an image.
    if (renderedState.hasHref) {
        fragment.stateListener?.invoke(renderedState)
    }
}

/**
 * Renders a bitmap from a snapshot of the state for the slider preview without saving anything.
 */
private suspend fun renderRealtimeSliderPreviewJob(
    fragment: CustomBackgroundImageFragment,
    requestId: Int,
    appContext: Context,
    state: BackgroundImageState
) {
    // A null bitmap from the processor ends the job with no visible change.
    val previewBitmap = withContext(Dispatchers.IO) {
        CustomBackgroundImageProcessor.renderBackgroundBitmap(appContext, state)
    } ?: return
    // A newer slider request has started; this result is stale.
    if (requestId != fragment.renderSequence) {
        // For example, this job captured 4, and a later slider move raised renderSequence to 5, so
        // 4 != 5 and the bitmap is freed.
        previewBitmap.recycle()
        return
    }
    fragment.showPreviewBitmapForHost(previewBitmap)
}

/**
 * Posted when the finger lifts: the static preview shows again and the drag copy is hidden.
 */
private class ShowPreviewRunnable(
    private val fragment: CustomBackgroundImageFragment
) : Runnable {
    override fun run() {
        fragment.binding.ivPreview.visibility = View.VISIBLE
        fragment.finishDragPreviewForHost()
    }
}

/**
 * Posted on a cancelled gesture: this also stops any slider preview and reapplies the tint for the
 * current state.
 */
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

/**
 * Posted on each move, so the matrix is set on the UI thread from the view's laid-out size.
 */
private class PreviewDragRunnable(
    private val fragment: CustomBackgroundImageFragment
) : Runnable {
    override fun run() {
        fragment.applyPreviewMatrixForHost(fragment.binding.ivPreviewDrag)
        fragment.refreshDragBlurForHost()
    }
}

/**
 * Panel for a custom reading background made from a picture: pick or import an image, drag it to
 * choose the visible part, and set blur and opacity. Every change re-renders the background off
 * the main thread (see the render jobs above); apply hands the rendered state to [stateListener].
 */
class CustomBackgroundImageFragment : Fragment() {

    /**
     * Assigned in onCreateView, and reading it before then throws.
     */
    lateinit var binding: CustomBackgroundBinding
    /**
     * Shared with the top-level render jobs, which read it and replace it.
     */
    var currentState: BackgroundImageState? = null
    var stateListener: ((BackgroundImageState) -> Unit)? = null
    /** The image background applied with the apply button (stateListener also hears each render). */
    var onApplied: ((BackgroundImageState) -> Unit)? = null
    /** Left with a rendered preview that was never applied. */
    var onCancelled: (() -> Unit)? = null
    /**
     * Slider jobs capture this value and show their bitmap only if it has not changed.
     */
    var renderSequence = 0
        private set

    /**
     * Set to true by any render started with markUnsaved and cleared by apply; onDestroyView reads
     * it to fire onCancelled.
     */
    private var unsaved = false
    private var renderJob: Job? = null
    private var previewJob: Job? = null
    /**
     * Finger position and focus point at ACTION_DOWN; each move is measured from these, not from
     * the previous move.
     */
    private var dragStartX = 0f
    private var dragStartY = 0f
    private var dragStartOffsetX = 0f
    private var dragStartOffsetY = 0f
    /**
     * Filled once in onViewCreated.
     */
    private var recentImages: List<BackgroundImageState> = emptyList()

    /**
     * Tapping a recent image switches to it and renders at once without a debounce.
     */
    private val recentAdapter = BackgroundImageAdapter(
        onAddClick = { pickImage.launch("image/*") },
        onImageClick = { state ->
            currentState = state
            scheduleRender(delayMs = 0L, markUnsaved = true)
        },
    )

    /**
     * Registered as a field initializer, because activity result launchers must be registered
     * before the fragment is created; a null uri means the user left the picker, and nothing
     * happens.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val imported = runCatching { importGalleryBackground(appContext, uri) }.getOrNull() ?: return@launch
            currentState = imported
            scheduleRender(delayMs = 0L, markUnsaved = true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_custom_background_image, container, false)
        return binding.root
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.llBack.setOnClickListener { parentFragmentManager.popBackStack() }
        binding.cardUpload.setOnClickListener { pickImage.launch("image/*") }
        binding.rvRecentImages.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.rvRecentImages.adapter = recentAdapter
        // blurPx ranges over 0..MAX_BLUR and opacityPercent over 0..100.
        binding.seekBlur.max = MAX_BLUR
        binding.seekOpacity.max = 100
        // While the thumb moves, only a preview is rendered; on release, a full render and save
        // follows after 300 ms.
        binding.seekBlur.onValueChanging = { value -> onSliderMoved { it.copy(blurPx = value) } }
        binding.seekOpacity.onValueChanging = { value -> onSliderMoved { it.copy(opacityPercent = value) } }
        binding.seekBlur.onValueCommitted = { scheduleRender(delayMs = 300L, markUnsaved = true) }
        binding.seekOpacity.onValueCommitted = { scheduleRender(delayMs = 300L, markUnsaved = true) }
        binding.ivPreview.setOnTouchListener { v, event -> onPreviewTouch(v, event) }
        binding.btnApplyBackground.setOnClickListener { applyBackground() }
        // Loads the saved state and the recent list, and when a state exists, sets both sliders
        // from it.
        viewLifecycleOwner.lifecycleScope.launch {
            currentState = ReaderPreference.getCustomBackgroundImageState()
            recentImages = ReaderPreference.getRecentCustomBackgroundImages()
            currentState?.let {
                binding.seekBlur.setValueSilently(it.blurPx)
                binding.seekOpacity.setValueSilently(it.opacityPercent)
            }
            recentAdapter.submitImages(recentImages, currentState?.href.orEmpty())
            refreshPreviewImageForHost()
            updateRecentImagesVisibility()
        }
    }

    /**
     * Slider moves are ignored while there is no state. cancelRealtimePreview runs before the
     * capture, so this job holds the newly incremented number.
     */
    private fun onSliderMoved(change: (BackgroundImageState) -> BackgroundImageState) {
        val state = currentState?.let(change) ?: return
        currentState = state
        cancelRealtimePreview()
        val requestId = renderSequence
        val appContext = requireContext().applicationContext
        previewJob = viewLifecycleOwner.lifecycleScope.launch {
            renderRealtimeSliderPreviewJob(this@CustomBackgroundImageFragment, requestId, appContext, state)
        }
    }

    /**
     * Without an image the touch is not consumed (false), so it passes through.
     */
    private fun onPreviewTouch(view: View, event: MotionEvent): Boolean {
        val state = currentState ?: return false
        if (!state.hasHref) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragStartX = event.x
                dragStartY = event.y
                dragStartOffsetX = state.positionX
                dragStartOffsetY = state.positionY
                binding.ivPreviewDrag.visibility = View.VISIBLE
                binding.ivPreview.visibility = View.INVISIBLE
            }
            MotionEvent.ACTION_MOVE -> {
                // coerceAtLeast(1) avoids dividing by zero before layout.
                val width = view.width.coerceAtLeast(1)
                val height = view.height.coerceAtLeast(1)
                // For example, with width 400 and positionX 0.5, a drag 100 px right gives 0.5 -
                // 100/400 = 0.25: the focus moves opposite the finger and is clamped to 0..1.
                currentState = state.copy(
                    positionX = (dragStartOffsetX - (event.x - dragStartX) / width).coerceIn(0f, 1f),
                    positionY = (dragStartOffsetY - (event.y - dragStartY) / height).coerceIn(0f, 1f),
                )
                view.post(PreviewDragRunnable(this))
            }
            MotionEvent.ACTION_UP -> {
                view.post(ShowPreviewRunnable(this))
                // Lifting the finger commits the new position with a full render.
                scheduleRender(delayMs = 0L, markUnsaved = true)
            }
            MotionEvent.ACTION_CANCEL -> view.post(ResetPreviewRunnable(this))
        }
        return true
    }

    /**
     * The previous render is cancelled, so only the latest change writes back into currentState.
     */
    private fun scheduleRender(delayMs: Long, markUnsaved: Boolean) {
        renderJob?.cancel()
        val appContext = requireContext().applicationContext
        renderJob = viewLifecycleOwner.lifecycleScope.launch {
            renderCurrentStateJob(this@CustomBackgroundImageFragment, appContext, delayMs, markUnsaved)
        }
    }

    /**
     * Does nothing without an image; otherwise both callbacks get the same state, and the apply
     * button's state is recalculated.
     */
    private fun applyBackground() {
        val state = currentState ?: return
        if (!state.hasHref) return
        stateListener?.invoke(state)
        onApplied?.invoke(state)
        setUnsaved(false)
    }

    override fun onDestroyView() {
        // Fires before super, while the view still exists.
        if (unsaved) onCancelled?.invoke()
        super.onDestroyView()
    }

    fun setUnsaved(value: Boolean) {
        unsaved = value
        // The button stays enabled after apply whenever the state has an image: unsaved is false,
        // but hasHref is true.
        binding.btnApplyBackground.isEnabled = value || currentState?.hasHref == true
    }

    /** Loads the rendered background into both preview images. */
    fun refreshPreviewImageForHost() {
        val state = currentState ?: return
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // Loads the saved rendered bitmap rather than rendering again, and sets both images
            // and the tint from the same state.
            val bitmap = kotlinx.coroutines.withContext(Dispatchers.IO) {
                CustomBackgroundImageProcessor.loadBackgroundBitmap(appContext, state)
            }
            binding.ivPreview.setImageBitmap(bitmap)
            binding.ivPreviewDrag.setImageBitmap(bitmap)
            binding.viewPreviewTint.alpha = CustomBackgroundImageProcessor.dimAlpha(state)
        }
    }

    fun updateRecentImagesVisibility() {
        binding.rvRecentImages.visibility = if (recentImages.isEmpty()) View.GONE else View.VISIBLE
        // Passes the current href, or an empty string when there is no state.
        recentAdapter.submitImages(recentImages, currentState?.href.orEmpty())
    }

    fun showPreviewBitmapForHost(bitmap: Bitmap) {
        binding.ivPreview.setImageBitmap(bitmap)
    }

    fun finishDragPreviewForHost() {
        binding.ivPreviewDrag.visibility = View.INVISIBLE
    }

    /** Makes any slider preview still rendering stale, so its bitmap is dropped. */
    fun cancelRealtimePreview() {
        previewJob?.cancel()
        // Incremented after the cancel, so a job that has already passed its last cancellation
        // point still sees a mismatch and drops its bitmap.
        renderSequence++
    }

    fun refreshPreviewBlurForHost() {
        currentState?.let { binding.viewPreviewTint.alpha = CustomBackgroundImageProcessor.dimAlpha(it) }
    }

    fun refreshDragBlurForHost() {
        // During a drag, only the tint is refreshed; blur is not re-rendered.
        refreshPreviewBlurForHost()
    }

    /** Shifts the drag preview so the state's focus point (0..1, centre 0.5) sits in the middle. */
    fun applyPreviewMatrixForHost(view: ImageView) {
        val state = currentState ?: return
        view.scaleType = ImageView.ScaleType.MATRIX
        // For example, with positionX 0.25 and width 400, the image moves (0.5 - 0.25) * 400 = 100
        // px right.
        view.imageMatrix = Matrix().apply { setTranslate((0.5f - state.positionX) * view.width, (0.5f - state.positionY) * view.height) }
    }

    companion object {
        private const val MAX_BLUR = 32

        /**
         * The listener is set on the new instance itself, not passed through fragment arguments.
         */
        fun newInstance(listener: (BackgroundImageState) -> Unit): CustomBackgroundImageFragment =
            CustomBackgroundImageFragment().apply { stateListener = listener }
    }
}
