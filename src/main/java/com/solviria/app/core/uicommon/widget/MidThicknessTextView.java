/*
 * Draws text thicker than the font by both filling and stroking each glyph with a stroke width
 * read from the textFontWidth attribute, which defaults to 1.
 */
package com.solviria.app.core.uicommon.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.solviria.app.core.R;

public class MidThicknessTextView extends AppCompatTextView {

    private float strokeWidth;

    public MidThicknessTextView(Context context) {
        // This constructor skips init, so strokeWidth stays 0.
        super(context);
    }

    public MidThicknessTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public MidThicknessTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MidThicknessTextView);
        strokeWidth = typedArray.getFloat(R.styleable.MidThicknessTextView_textFontWidth, 1);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both settings are made on the paint just before each draw. Because a stroke is centred
        // on the outline, a width of 2 widens every glyph edge by 1 pixel.
        getPaint().setStrokeWidth(strokeWidth);
        getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        super.onDraw(canvas);
    }
}
