/*
 * Fills a downward arrow path, sized to the drawable's bounds, with the inherited paint: tip at
 * bottom center, head corners at the mid-height sides, and a shaft running to the top.
 */
package app.reader.bubble;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import drawables.PaintedDrawable;

public class BubbleArrowDrawable extends PaintedDrawable {
    private int mWidth = 0, mHeight = 0;
    private final Path mPath = new Path();

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        int nw = r.width();
        int nh = r.height();

        // Rebuild the arrow path only when the bounds change
        if (mWidth != nw || mHeight != nh) {
            // Shaft width is 30/225 of the width. For 225x225 bounds, base is 30, b2 about 21.2
            // and b3 about 42.4, so the shaft spans x 97.5 to 127.5 and meets the head at y about
            // 167.6.
            int base = nw * 30 / 225;
            float b2 = base * 0.70710677f;
            float b3 = base / 0.70710677f;

            mPath.reset();
            mPath.moveTo(nw / 2f, nh);
            mPath.lineTo(0, nh / 2f);
            mPath.lineTo(b2, nh / 2f - b2);
            mPath.lineTo(nw / 2f - base / 2f, nh - b3 - base / 2f);
            mPath.lineTo(nw / 2f - base / 2f, 0);
            mPath.lineTo(nw / 2f + base / 2f, 0);
            mPath.lineTo(nw / 2f + base / 2f, nh - b3 - base / 2f);
            mPath.lineTo(nw - b2, nh / 2f - b2);
            mPath.lineTo(nw, nh / 2f);
            mPath.close();

            mWidth = nw;
            mHeight = nh;
        }
        canvas.drawPath(mPath, paint);
    }
}
