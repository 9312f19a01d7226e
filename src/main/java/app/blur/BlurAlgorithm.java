/*
 * Blur backend contract: bitmap config, downscale factor, blurring, drawing the result and
 * releasing resources.
 */
package app.blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public interface BlurAlgorithm {
    Bitmap.Config getSupportedBitmapConfig();

    boolean canModifyBitmap();

    void render(Canvas canvas, Bitmap bitmap);

    float getScaleFactor();

    void destroy();

    Bitmap blur(Bitmap bitmap, float radius);
}
