/*
 * Blur settings plus drawing into a view's canvas, resizing and teardown.
 */
package app.blur;

import android.graphics.Canvas;

public interface BlurController extends BlurViewFacade {
    public boolean draw(Canvas canvas);

    public void destroy();

    public void updateBlurSize();
}
