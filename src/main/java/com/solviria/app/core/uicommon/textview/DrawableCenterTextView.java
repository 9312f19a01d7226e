/*
 * Centres the left compound drawable and the text of a TextView as one group across the view's
 * width. onLayout measures the group, then puts the spare width into right padding so that the
 * content sits flush left. onDraw then shifts the canvas right by half of that spare width.
 * setText asks for a new layout so that the measurement is redone.
 */
package com.solviria.app.core.uicommon.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class DrawableCenterTextView extends TextView {
	private float textWidth;
	private float totalWidth;
	private Drawable[] compoundDrawables;

	public DrawableCenterTextView(Context context) {
		super(context);
		cacheCompoundDrawables();
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cacheCompoundDrawables();
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		cacheCompoundDrawables();
	}

	private void cacheCompoundDrawables() {
		compoundDrawables = this.getCompoundDrawables();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Here totalWidth is the width that onLayout last measured. For example, with a width of
		// 300, a drawable of 24, padding of 8 and text of 100, totalWidth is 132, the right
		// padding is 168 and the shift is 84.
		float offsetX = (getWidth() - totalWidth) / 2;
		canvas.translate(offsetX, 0);
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		compoundDrawables = getCompoundDrawables();
		textWidth = getPaint().measureText(getText().toString());
		// Only the left drawable, index 0, counts toward the group width.
		Drawable drawableLeft = compoundDrawables[0];
		int width = this.getWidth();
		if (drawableLeft != null) {
			int drawableWidth = 0;

			// Bounds that have already been set take priority, and the intrinsic width is the
			// fallback for a drawable that has no bounds yet.
			if (drawableLeft.getBounds().width() > 0) {
				drawableWidth = drawableLeft.getBounds().width();
			} else{
				drawableWidth = drawableLeft.getIntrinsicWidth();
			}
			int drawablePadding = this.getCompoundDrawablePadding();
			totalWidth = drawableWidth + textWidth + drawablePadding;
			// This also sets the left, top and bottom padding to zero.
			setPadding(0, 0, (int) (width - totalWidth), 0);
		} else{
			setPadding(0, 0, 0, 0);
			totalWidth = textWidth;
		}
	}
	
	public void setText(String text) {
		if (text.equals(getText().toString())) {
			return;
		}
		
		super.setText(text);
		// 布局变化后需要重新请求布局才能感知这些变化
		requestLayout();
	}
}
