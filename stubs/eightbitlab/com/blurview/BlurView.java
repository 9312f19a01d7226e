// Stand-in for the BlurView library's view (eightbitlab.com.blurview), which no Maven registry serves.
// Only what the layouts and the project call; the blur itself is the project's own app.blur code.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.blur.BlurAlgorithm;
import app.blur.BlurController;
import app.blur.BlurViewFacade;
import app.blur.BlurViewImpl;
import app.blur.NoOpBlurController;
import app.blur.RenderNodeBlurAlgorithm;
import app.blur.RenderScriptBlurAlgorithm;

/**
 * A FrameLayout that draws a blurred copy of a root view's content behind its children.
 * setupWith(root) starts the blur (app.blur's BlurViewImpl does the work) and hands back the
 * facade for radius, frame-clear drawable and auto-update; until then nothing is blurred.
 */
public class BlurView extends FrameLayout {
    private BlurController blurController = new NoOpBlurController();
    private int overlayColor;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        // false only while the root is drawn into the blur buffer: the view then skips itself.
        if (blurController.draw(canvas)) {
            super.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        blurController.updateBlurSize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        blurController.setBlurAutoUpdate(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        blurController.setBlurAutoUpdate(false);
    }

    /** Blurs rootView's content behind this view; a previous setup is released first. */
    public BlurViewFacade setupWith(ViewGroup rootView) {
        BlurAlgorithm algorithm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new RenderNodeBlurAlgorithm()
                : new RenderScriptBlurAlgorithm(getContext());
        blurController.destroy();
        blurController = new BlurViewImpl(this, rootView, overlayColor, algorithm);
        return blurController;
    }

    public BlurViewFacade setBlurRadius(float radius) {
        return blurController.setBlurRadius(radius);
    }

    /** Applies to the next setupWith. */
    public void setOverlayColor(int color) {
        overlayColor = color;
    }

    public BlurViewFacade setBlurAutoUpdate(boolean autoUpdate) {
        return blurController.setBlurAutoUpdate(autoUpdate);
    }

    public BlurViewFacade setBlurEnabled(boolean enabled) {
        return blurController.setBlurEnabled(enabled);
    }
}
