/*
 * Canvas type whose class alone lets BlurViewImpl.draw detect its own capture pass.
 */
package app.blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BlurCanvas extends Canvas {
    public BlurCanvas(Bitmap bitmap) {
        super(bitmap);
    }
}
