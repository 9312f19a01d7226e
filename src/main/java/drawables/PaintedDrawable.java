package drawables;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A helper class for drawables painted with a {@link Paint}.
 * 用画笔绘制的可绘制物体的辅助类
 */
public abstract class PaintedDrawable extends Drawable {
	/** Filled, anti-aliased paint; opaque grey by default. */
	protected Paint	paint;

	/**
	 * Defaults apply until a subclass or caller changes them: filled, anti-aliased, opaque grey
	 * 0xFFAAAAAA.
	 */
	protected PaintedDrawable() {
		super();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(0xFFAAAAAA);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	/**
	 * 获取透明度
	 */
	@Override
	public int getOpacity() {
		// Always reports translucent, since setAlpha can change the paint alpha at any time.
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * 设置透明度
	 */
	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	/**
	 * 设置颜色滤镜
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

}
