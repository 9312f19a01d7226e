/*
 * Blurs with a RenderNode. blur records the bitmap into the node and attaches a blur RenderEffect,
 * leaving the bitmap's pixels unchanged, and render draws the node so the effect applies at draw
 * time. Software canvases can't draw render nodes. On those, render creates a
 * RenderScriptBlurAlgorithm once, from the Context given by setContext, and blurs the bitmap
 * itself with the last radius.
 */
package app.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;


public class RenderNodeBlurAlgorithm implements BlurAlgorithm {
    private final RenderNode mRenderNode = new RenderNode("BlurViewNode");
    public BlurAlgorithm mAlgorithm;
    private int mLastWidth;
    private int mLastHeight;
    /**
     * Last radius passed to blur, reused by the software fallback.
     */
    private float mRadius = 1;
    private Context mContext;

    @Override
    public Bitmap.Config getSupportedBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    @Override
    public boolean canModifyBitmap() {
        return true;
    }

    @Override
    public void render(Canvas canvas, Bitmap bitmap) {
        if (canvas.isHardwareAccelerated()) {
            canvas.drawRenderNode(mRenderNode);
        } else {
            // Software canvases cannot draw render nodes, so fall back to RenderScript
            if (mAlgorithm == null) {
                mAlgorithm = new RenderScriptBlurAlgorithm(mContext);
            }

            // The fallback changes the bitmap's pixels in place on each software render.
            mAlgorithm.blur(bitmap, mRadius);
            mAlgorithm.render(canvas, bitmap);
        }
    }

    @Override
    public float getScaleFactor() {
        return 6f;
    }

    @Override
    public void destroy() {
        mRenderNode.discardDisplayList();
        if (mAlgorithm != null) {
            mAlgorithm.destroy();
        }
    }

    @Override
    public Bitmap blur(Bitmap bitmap, float radius) {
        mRadius = radius;

        // Node bounds follow the bitmap size; the 0 start values make the first call set them for
        // any non-empty bitmap.
        if (bitmap.getHeight() != mLastHeight || bitmap.getWidth() != mLastWidth) {
            mLastHeight = bitmap.getHeight();
            mLastWidth = bitmap.getWidth();
            mRenderNode.setPosition(0, 0, mLastWidth, mLastHeight);
        }

        RecordingCanvas canvas = mRenderNode.beginRecording();
        canvas.drawBitmap(bitmap, 0, 0, null);
        mRenderNode.endRecording();
        // MIRROR tiling samples mirrored pixels beyond the edges, so the borders don't fade.
        RenderEffect blurRenderEffect = RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.MIRROR);
        mRenderNode.setRenderEffect(blurRenderEffect);

        return bitmap;
    }

    void setContext(Context context) {
        mContext = context;
    }
}
