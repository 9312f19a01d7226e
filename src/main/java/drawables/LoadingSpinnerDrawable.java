package drawables;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;

/**
 * 旋转加载指示器：12 条透明度递增的辐条，按 30 度步进旋转
 */
public class LoadingSpinnerDrawable extends PaintedDrawable implements Animatable, ValueAnimator.AnimatorUpdateListener {
	/** Holds the previously calculated bounds to determine when a relayout is needed. */
	protected int			lastWidth	= 0, lastHeight = 0;
	/** Rotation of the spinner, from 30 to 3600. Increment is a multiple of 30. */
	protected int			rotation	= 0;
	/** Contains the two circles and the rectangle forming one spoke, which is repeatedly drawn and
	 * rotated by the overall spinner rotation. */
	protected Path			spokePath	= new Path();
	/** Animator controlling the rotation, with a fixed duration, repeatCount
	 * INFINITE, and no interpolator. */
	protected ValueAnimator	animator;

	public LoadingSpinnerDrawable() {
		super();
//        动画一个周期的时长
		animator = ValueAnimator.ofInt(30, 3600);
		// One pass spans 30 to 3600 over 10 seconds, that is ten full turns, then restarts at 30.
		animator.setDuration(10000);
		// A null interpolator makes the animator run linearly, so steps come at an even rate.
		animator.setInterpolator(null);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
	}

	/**
	 * 每次绘制时调用，尺寸变化时重建辐条路径
	 */
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int width = bounds.width();
		int height = bounds.height();

//        辐条半高 = 宽度的1/22，最小为1
		float barHeight = Math.max(1, width / 22f);

		// Recalculate bar bounds and opacity on size change.
		if (lastWidth != width || lastHeight != height) {
			// The path is rebuilt only when the size changes; equal bounds reuse the cached spoke.
			spokePath.reset();
			// 画圆1（刀片头部）
			spokePath.addCircle(width - barHeight, height / 2f, barHeight, Path.Direction.CW);

			// 画长方形（刀片身子）
			spokePath.addRect(width - barHeight * 5f, (height / 2f) - barHeight,
							  width - barHeight, height / 2f + barHeight, Path.Direction.CW);

			// 画圆2（刀片尾处）
			spokePath.addCircle(width - barHeight * 5f, height / 2f, barHeight, Path.Direction.CW);

			// Recorded after the rebuild so the next draw with the same bounds skips it.
			lastWidth = width;
			lastHeight = height;
		}

		// 画布数据存放到栈里
		canvas.save();

		// 整体旋转画布
		canvas.rotate(rotation, width / 2f, height / 2f);
		// 循环绘制，一圈12个透明度递增的辐条
        // 顺时针旋转画布，画画，再顺时针旋转画布
		for(int i = 0; i < 12; i++) {
			// Alpha runs 68 for the first spoke up to 17 * 15 = 255 for the last, staying within
			// the paint's 0-255 range.
			paint.setAlpha(17 * (i + 4));
			// Rotating before each draw leaves the canvas turned a full 360 degrees after twelve
			// spokes.
			canvas.rotate(30f, width / 2f, height / 2f);
			canvas.drawPath(spokePath, paint);
		}
		// 出栈
		canvas.restore();
	}

	/**
	 * 检查这个动画对象是否正在被转动
	 *
	 */
	@Override
	public boolean isRunning() {
		return animator.isRunning();
	}

	/**
	 * Snapping to multiples of 30 makes the spinner jump one spoke at a time, e.g. 59 becomes 30
	 * and 60 stays 60.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// 转多少度
		int value = (int) animation.getAnimatedValue();
		// 30度一刀
		rotation = value / 30 * 30;
		// 触发重绘
		invalidateSelf();
	}

	@Override
	public void start() {
		// Guarding on isRunning keeps the same update listener from being added twice.
		if(!animator.isRunning()) {
			animator.addUpdateListener(this);
			animator.start();
		}
	}

	@Override
	public void stop() {
		if(animator.isRunning()) {
			// All listeners are removed before cancel, so no update arrives after stop.
			animator.removeAllListeners();
			animator.removeAllUpdateListeners();
			animator.cancel();
		}
	}

}
