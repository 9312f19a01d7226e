/*
 * Blurs bitmaps in place with RenderScript's intrinsic blur. blur copies the bitmap into an input
 * Allocation, runs the script into an output Allocation kept while the size is unchanged, and
 * copies the result back into the same bitmap. render just draws that bitmap with filtering, and
 * destroy releases the script, the RenderScript context and the output Allocation.
 */
package app.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

@Deprecated
public class RenderScriptBlurAlgorithm implements BlurAlgorithm {
    private final RenderScript mRenderScript;
    private final ScriptIntrinsicBlur mBlurScript;
    /**
     * Bitmap filtering smooths the image when the canvas scales it up.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Allocation mAllocation;
    /**
     * -1 never matches a real size, so the first blur always creates the output Allocation.
     */
    private int mLastWidth = -1, mLastHeight = -1;

    public RenderScriptBlurAlgorithm(Context context) {
        mRenderScript = RenderScript.create(context);
        // U8_4, four 8-bit channels, matches the ARGB_8888 config this class asks for.
        mBlurScript = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
    }

    private boolean isSameSize(Bitmap sourceBitmap) {
        return sourceBitmap.getHeight() == mLastHeight && sourceBitmap.getWidth() == mLastWidth;
    }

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
        canvas.drawBitmap(bitmap, 0, 0, mPaint);
    }

    @Override
    public float getScaleFactor() {
        return 6f;
    }

    @Override
    public final void destroy() {
        mBlurScript.destroy();
        mRenderScript.destroy();
        if (mAllocation != null) {
            mAllocation.destroy();
        }
    }

    @Override
    public Bitmap blur(Bitmap bitmap, float radius) {
        Allocation buffer = Allocation.createFromBitmap(mRenderScript, bitmap);

        // Reuse the output allocation while the bitmap size stays the same
        if (!isSameSize(bitmap)) {
            if (mAllocation != null) {
                mAllocation.destroy();
            }
            mAllocation = Allocation.createTyped(mRenderScript, buffer.getType());
            mLastWidth = bitmap.getWidth();
            mLastHeight = bitmap.getHeight();
        }

        // ScriptIntrinsicBlur accepts radii above 0 up to 25 and throws outside that range.
        mBlurScript.setRadius(radius);
        mBlurScript.setInput(buffer);

        mBlurScript.forEach(mAllocation);
        mAllocation.copyTo(bitmap);
        buffer.destroy();
        return bitmap;
    }
}
