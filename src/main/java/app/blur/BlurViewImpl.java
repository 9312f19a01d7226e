/*
 * Blurs whatever a root view draws behind a target view. setupBlur sizes a downscaled bitmap with
 * a BlurCanvas over it and registers a pre-draw listener. Before each frame, drawBlur clears the
 * buffer, has the root draw into it mapped so the target's area fills the bitmap, and hands it to
 * the algorithm. draw then scales the bitmap back up in the target's own canvas and adds the
 * overlay color. mBitmap and mBlurCanvas are shared by these paths and are used only once
 * mIsBlurReady is set.
 */
package app.blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public final class BlurViewImpl implements BlurController {
    final View mBlurredView;
    private final int[] mParentLocation = new int[2];
    private final int[] mViewLocation = new int[2];
    /**
     * Re-renders the blur before each frame; returning true lets the frame go on.
     */
    private final ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            drawBlur();
            return true;
        }
    };
    private final BlurAlgorithm mAlgorithm;
    private final ViewGroup mRootView;
    private Bitmap mBitmap;
    private BlurCanvas mBlurCanvas;
    private boolean mIsBlurEnabled = true;
    private Drawable mBlurDrawable;
    private int mOverlayColor;
    private float mBlurRadius = 16f;
    /**
     * Set once setupBlur has made mBitmap and mBlurCanvas; draw and drawBlur do nothing until
     * then, and destroy clears it.
     */
    private boolean mIsBlurReady;

    public BlurViewImpl(View blurredView, ViewGroup rootView, int overlayColor, BlurAlgorithm algorithm) {
        mRootView = rootView;
        mBlurredView = blurredView;
        mOverlayColor = overlayColor;
        mAlgorithm = algorithm;
        if (algorithm instanceof RenderNodeBlurAlgorithm) {
            RenderNodeBlurAlgorithm nodeBlurAlgorithm = (RenderNodeBlurAlgorithm) algorithm;
            nodeBlurAlgorithm.setContext(blurredView.getContext());
        }
        int measuredWidth = blurredView.getMeasuredWidth();
        int measuredHeight = blurredView.getMeasuredHeight();
        // An unmeasured view gives 0x0 here, so no bitmap is made until updateBlurSize runs with
        // real sizes.
        setupBlur(measuredWidth, measuredHeight);
    }

    private void blurAndSetBitmap() {
        mBitmap = mAlgorithm.blur(mBitmap, mBlurRadius);
        // An algorithm that returns a new bitmap instead of changing the given one needs the
        // canvas retargeted, or the next capture would draw into the old bitmap.
        if (!mAlgorithm.canModifyBitmap()) {
            mBlurCanvas.setBitmap(mBitmap);
        }
    }

    private void updateCanvasMatrix() {
        float deltaY;
        float deltaX;
        mRootView.getLocationOnScreen(mParentLocation);
        mBlurredView.getLocationOnScreen(mViewLocation);
        int deltaXOnScreen = mViewLocation[0] - mParentLocation[0];
        int deltaYOnScreen = mViewLocation[1] - mParentLocation[1];
        deltaY = mBlurredView.getHeight() / (float) mBitmap.getHeight();
        deltaX = mBlurredView.getWidth() / (float) mBitmap.getWidth();
        // Translate comes before scale, so a root point p lands at (p - offset) / ratio and the
        // target's top-left maps to the bitmap origin. Example: a 1080x600 target 300 px below the
        // root with a 192x107 bitmap gives ratios 5.625 and about 5.607, and a y shift of about
        // -53.5.
        mBlurCanvas.translate(-deltaXOnScreen / deltaX, -deltaYOnScreen / deltaY);
        mBlurCanvas.scale(1 / deltaX, 1 / deltaY);
    }

    @Override
    public boolean draw(final Canvas canvas) {
        float deltaY;
        if (mIsBlurEnabled && mIsBlurReady) {
            // The root is being drawn into our own blur buffer; skip to avoid drawing ourselves
            if (canvas instanceof BlurCanvas) {
                return false;
            }

            deltaY = mBlurredView.getHeight() / (float) mBitmap.getHeight();
            float deltaX = mBlurredView.getWidth() / (float) mBitmap.getWidth();
            canvas.save();

            canvas.scale(deltaX, deltaY);
            mAlgorithm.render(canvas, mBitmap);
            canvas.restore();
            if (mOverlayColor != Color.TRANSPARENT) {
                canvas.drawColor(mOverlayColor);
            }
        }

        return true;
    }

    @Override
    public BlurViewFacade setBlurEnabled(boolean enabled) {
        mIsBlurEnabled = enabled;
        // Auto-update follows the enabled state, so a disabled blur stops re-capturing every
        // frame.
        setBlurAutoUpdate(enabled);
        mBlurredView.invalidate();
        return this;
    }

    @Override
    public BlurViewFacade setBlurAutoUpdate(final boolean enabled) {
        // Removing from both observers first keeps repeated calls from stacking duplicate
        // listeners.
        mRootView.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        mBlurredView.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);

        if (enabled) {
            mRootView.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
            // A blurred view in another window needs its own listener
            if (mRootView.getWindowId() != mBlurredView.getWindowId()) {
                mBlurredView.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
            }
        }

        return this;
    }

    @Override
    public BlurViewFacade setFrameClearDrawable(Drawable windowBackground) {
        // Painted into the buffer first on each capture as a backdrop; when it is null the buffer
        // is erased to transparent instead.
        mBlurDrawable = windowBackground;
        return this;
    }

    @Override
    public void destroy() {
        setBlurAutoUpdate(false);
        mAlgorithm.destroy();
        mIsBlurReady = false;
    }

    @Override
    public void updateBlurSize() {
        setupBlur(mBlurredView.getMeasuredWidth(), mBlurredView.getMeasuredHeight());
    }

    @Override
    public BlurViewFacade setBlurRadius(float radius) {
        mBlurRadius = radius;
        return this;
    }

    void setupBlur(final int measuredWidth, final int measuredHeight) {
        setBlurAutoUpdate(true);
        BlurSizeCalculator calculator = new BlurSizeCalculator(mAlgorithm.getScaleFactor());
        if (calculator.isZeroSize(measuredWidth, measuredHeight)) {
            // Zero size: the view is marked as not drawing and no buffer is allocated.
            mBlurredView.setWillNotDraw(true);
            return;
        }

        mBlurredView.setWillNotDraw(false);
        BlurSizeCalculator.BlurSize blurSize = calculator.calculateSize(measuredWidth, measuredHeight);
        mBitmap = Bitmap.createBitmap(blurSize.width, blurSize.height, mAlgorithm.getSupportedBitmapConfig());
        mBlurCanvas = new BlurCanvas(mBitmap);
        mIsBlurReady = true;
        // Captures once right away, so the first draw has content without waiting for a pre-draw.
        drawBlur();
    }

    void drawBlur() {
        if (mIsBlurEnabled && mIsBlurReady) {
            if (mBlurDrawable == null) {
                mBitmap.eraseColor(Color.TRANSPARENT);
            } else {
                mBlurDrawable.draw(mBlurCanvas);
            }
            // updateCanvasMatrix adds to the current matrix, so without save/restore the
            // transforms would pile up across captures.
            mBlurCanvas.save();

            updateCanvasMatrix();
            // The root draws its whole tree, including the target view, whose draw sees a
            // BlurCanvas and returns without painting.
            mRootView.draw(mBlurCanvas);
            mBlurCanvas.restore();

            blurAndSetBitmap();
        }
    }
}
