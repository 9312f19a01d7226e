// Stand-in for waveformSeekBar (com.masoudss.lib.WaveformSeekBar), which no Maven registry serves.
// Written from the project's callers only: a plain View that keeps the sample amplitudes, the
// progress and its maximum, and draws one bar per sample (played part in the progress colour).
package com.masoudss.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library's view, this stub reads no custom XML attributes and handles no touch, so the
 * user cannot drag to seek; bar colours, width and gaps are fixed.
 */
public class WaveformSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] sample = new int[0];
    private float progress;
    private float maxProgress = 100f;

    public WaveformSeekBar(Context context) { this(context, null); }

    public WaveformSeekBar(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public WaveformSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int[] getSample() { return sample; }

    public void setSample(int[] sample) {
        this.sample = sample == null ? new int[0] : sample;
        invalidate();
    }

    public float getProgress() { return progress; }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getMaxProgress() { return maxProgress; }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sample.length == 0 || getWidth() == 0 || getHeight() == 0) return;
        int max = 1;
        for (int s : sample) max = Math.max(max, Math.abs(s));
        float barWidth = (float) getWidth() / sample.length;
        float playedX = maxProgress > 0 ? getWidth() * Math.min(1f, progress / maxProgress) : 0f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < sample.length; i++) {
            float half = Math.max(1f, centerY * Math.abs(sample[i]) / max);
            float left = i * barWidth;
            paint.setColor(left < playedX ? Color.rgb(0x87, 0x31, 0xFF) : Color.LTGRAY);
            canvas.drawRect(left, centerY - half, left + barWidth * 0.6f, centerY + half, paint);
        }
    }
}
