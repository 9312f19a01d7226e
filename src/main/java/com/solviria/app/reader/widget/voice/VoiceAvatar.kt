/*
 * Draws a circular voice avatar that shows either one image or a composite of several, with a ring
 * around it that reflects playback. The children are stacked in this order: the single image, the
 * composite, a dimming circle and a centered Lottie loader. setPlaying, setSelected and
 * setWaveAnimationEnabled update the shared playing, selected and wave flags, and then
 * updateLayers decides which overlays show and whether the loader runs. dispatchDraw paints the
 * children first and then draws either the idle border or the progress arc on top. The arc paint
 * and the loader size are only built in onSizeChanged, so no ring appears before the first layout
 * pass.
 */
package com.solviria.app.reader.widget.voice

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.isVisible
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel
import com.solviria.app.core.R

class VoiceAvatar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Ring stroke thickness. The init block may replace it with the progressWidth attribute. Each
     * content child is inset by this value plus progressSpace, so the ring sits in the gap outside
     * the image.
     */
    private var progressWidth = context.resources.getDimensionPixelSize(R.dimen.dp_3)
    private var progressSpace = context.resources.getDimensionPixelSize(R.dimen.dp_1_5)

    internal val avatarView = ShapeableImageView(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER
            // These margins use the default progressWidth, because attributes have not been read
            // yet; applyMargins recomputes them later.
            setMargins(progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace)
        }
        scaleType = ImageView.ScaleType.CENTER_CROP
        shapeAppearanceModel = ShapeAppearanceModel.builder(
            context,
            R.style.CoreCircleStyle,
            0
        ).build()
    }

    private val compositeView = MultiRolePlanAvatarContentView(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER
            setMargins(progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace)
        }
        visibility = GONE
    }

    /**
     * Clipping the canvas to a circle of half the view width before drawing turns the translucent
     * black background into a round shade over the avatar.
     */
    private val dimView = object : View(context) {
        override fun draw(canvas: Canvas) {
            val cx = width / 2f
            val cy = height / 2f
            val path = Path()
            path.addCircle(cx, cy, width / 2f, Path.Direction.CW)
            canvas.clipPath(path)
            super.draw(canvas)
        }
    }.apply {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER
            setMargins(progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace)
        }
        // Alpha 130 of 255 gives a black shade at roughly half opacity.
        setBackgroundColor(Color.argb(130, 0, 0, 0))
        visibility = GONE
    }

    private val loadingView = LottieAnimationView(context).apply {
        val size = context.resources.getDimensionPixelSize(R.dimen.dp_24)
        layoutParams = LayoutParams(
            size,
            size
        ).apply {
            gravity = Gravity.CENTER
        }
        // The loader loops forever once started, so updateLayers is the only place that starts and
        // stops it.
        setAnimation(com.solviria.app.reader.R.raw.loading_local_file)
        repeatCount = LottieDrawable.INFINITE
        visibility = GONE
    }

    private var waveAnimationEnabled = true

    /**
     * 未播放且未选中时绘制的空闲边框画笔。
     */
    private val idleBorderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.TRANSPARENT
    }

    init {
        // The attributes are read before the children are added, so the border stroke and the
        // margins use the styled progressWidth rather than the default.
        val typedArray = context.obtainStyledAttributes(attrs, com.solviria.app.reader.R.styleable.VoiceAvatar, defStyleAttr, 0)
        progressWidth = typedArray.getDimensionPixelSize(com.solviria.app.reader.R.styleable.VoiceAvatar_progressWidth, progressWidth)
        idleBorderPaint.color = typedArray.getColor(com.solviria.app.reader.R.styleable.VoiceAvatar_idleBorderColor, Color.TRANSPARENT)
        typedArray.recycle()
        idleBorderPaint.strokeWidth = progressWidth.toFloat()
        addView(avatarView)
        addView(compositeView)
        // The explicit indices put the shade above both image views and the loader above
        // everything else, so the shade darkens the image but not the animation.
        addView(dimView, 2)
        addView(loadingView, 3)
        // This is needed because the children's margins were computed from the default
        // progressWidth while the properties were being initialized.
        applyMargins()
    }

    /**
     * Calling this also switches to single-image mode: the composite is reset and hidden, and the
     * returned view is made visible.
     */
    fun getAvatarView(): ShapeableImageView = avatarView.also { showAvatarView() }

    private fun clearAvatarImage() {
        Glide.with(context).clear(avatarView)
    }

    private fun drawProgress(canvas: Canvas) {
        if ((playing || selected) && progressPaint != null) {
            val cx = width / 2f
            val cy = height / 2f
            // Insetting by half the stroke keeps the whole stroke inside the view. For example, a
            // 120px square with a 9px stroke gives a radius of 55.5, so the stroke spans 51 to
            // 60px from the centre.
            val radius = width.coerceAtMost(height) / 2f - progressWidth / 2f
            progressRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
            // The arc starts at -90°, the top, and runs clockwise. While playing, a progress of
            // 0.25 sweeps 90°, reaching the right side. When the avatar is only selected, the ring
            // is full.
            val sweep = if (playing) 360 * progress else 360f
            canvas.drawArc(
                progressRect,
                -90f,
                sweep,
                false,
                progressPaint!!
            )
        }
    }

    private fun showAvatarView() {
        compositeView.reset()
        compositeView.visibility = GONE
        avatarView.visibility = VISIBLE
    }

    private fun applyMargins() {
        avatarView.layoutParams = (avatarView.layoutParams as LayoutParams).apply {
            setMargins(progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace)
        }
        compositeView.layoutParams = (compositeView.layoutParams as LayoutParams).apply {
            setMargins(progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace)
        }
        dimView.layoutParams = (dimView.layoutParams as LayoutParams).apply {
            setMargins(progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace, progressWidth + progressSpace)
        }
    }

    private fun updateLayers() {
        // The shade and the loader show together for a playing or selected avatar, but only while
        // wave animation is enabled. The loader animates only when the avatar is playing, so a
        // selected but idle avatar shows a still first frame.
        val showOverlay = (playing || selected) && waveAnimationEnabled
        dimView.isVisible = showOverlay
        loadingView.isVisible = showOverlay
        if (playing && waveAnimationEnabled) {
            loadingView.playAnimation()
        } else {
            loadingView.cancelAnimation()
            // Resetting to the start means the next playback begins the loop from its first frame.
            loadingView.progress = 0f
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The idle border is drawn only when the avatar is neither playing nor selected. A
        // transparent color, which is the default when the attribute is absent, skips the draw
        // entirely.
        if (!playing && !selected && idleBorderPaint.color != Color.TRANSPARENT) {
            val radius = width.coerceAtMost(height) / 2f - idleBorderPaint.strokeWidth / 2f
            val cx = width / 2f
            val cy = height / 2f
            idleRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
            canvas.drawOval(idleRect, idleBorderPaint)
        }
        // The arc is drawn after the children so the ring sits on top of the image layers.
        drawProgress(canvas)
    }

    private var progress = 0f
    private var playing = false
    private var selected = false
    private val progressRect = RectF()
    private val idleRect = RectF()
    private var progressPaint: Paint? = null
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val shader = SweepGradient(w / 2f, h / 2f,
            intArrayOf(
                Color.parseColor("#6B79FB"),
                Color.parseColor("#6B79FB"),
                Color.parseColor("#6B79FB")
            ),
            null
        )
        val matrix = Matrix()
        // The shader is rotated -90° about the centre so that its start lines up with the arc's
        // starting angle at the top.
        matrix.preRotate(-90f, w / 2f, h / 2f)
        shader.setLocalMatrix(matrix)
        progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = progressWidth.toFloat()
            strokeCap = Paint.Cap.ROUND
            this.shader = shader
        }
        // The loader scales with the avatar at about 28.6% of its width. A 140px wide avatar gets
        // a 40px square loader, which overrides the 24dp size set at construction.
        val lottieSize = (w * 0.286f).toInt()
        loadingView.layoutParams = loadingView.layoutParams.apply {
            width = lottieSize
            height = lottieSize
        }
    }

    /**
     * 设置播放进度，取值限制在 0~1 之间。
     */
    fun setProgress(progress: Float) {
        // Values outside the range are clamped, so 1.3 becomes 1. Only a redraw follows; layer
        // visibility is left unchanged.
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    /**
     * 以组合图片的方式展示多个头像。
     */
    fun setCompositeImages(urls: List<String>) {
        // Clearing first cancels any Glide load still aimed at the single image view, so it cannot
        // complete into the hidden view.
        clearAvatarImage()
        avatarView.isVisible = false
        compositeView.isVisible = true
        compositeView.setCompositeImages(urls)
    }

    /**
     * 使用本地资源 ID 展示头像。
     */
    fun setDrawableResource(resId: Int) {
        showAvatarView()
        // Clearing after switching views stops a pending remote load from later replacing this
        // local image.
        clearAvatarImage()
        avatarView.setImageResource(resId)
    }

    /**
     * 设置播放状态与环形进度。
     */
    fun setPlaying(playing: Boolean, progress: Float = 0f) {
        this.playing = playing
        // Unlike setProgress, this value is stored as given, without clamping.
        this.progress = progress
        updateLayers()
        invalidate()
    }

    fun setWaveAnimationEnabled(enabled: Boolean) {
        waveAnimationEnabled = enabled
        updateLayers()
    }

    /**
     * Overriding View selection means that selecting the avatar also shows the full ring and, when
     * wave animation is enabled, the shade and the still loader.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        this.selected = selected
        updateLayers()
        invalidate()
    }

    companion object
}
