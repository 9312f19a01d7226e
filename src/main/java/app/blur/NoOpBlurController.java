/*
 * Controller that ignores every call: setters return the same instance for chaining, and nothing
 * is drawn or released.
 */
package app.blur;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class NoOpBlurController implements BlurController {
    @Override
    public boolean draw(Canvas canvas) {
        // Reports true, the same result BlurViewImpl gives when it paints normally.
        return true;
    }

    @Override
    public BlurViewFacade setBlurEnabled(boolean enabled) {
        return this;
    }

    @Override
    public BlurViewFacade setBlurAutoUpdate(boolean autoUpdate) {
        return this;
    }

    @Override
    public BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable) {
        return this;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void updateBlurSize() {
    }

    @Override
    public BlurViewFacade setBlurRadius(float radius) {
        return this;
    }
}
