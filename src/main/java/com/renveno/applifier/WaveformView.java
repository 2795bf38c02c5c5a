/*
 * Custom view that draws the latest audio samples as a connected line plus an RMS level bar in the
 * bottom-left corner. updateWaveform and updateRms store new data and call postInvalidate, which
 * can be called off the UI thread; onDraw then renders from the stored fields.
 */
package com.renveno.applifier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {
    private Paint linePaint;
    private Paint rmsPaint;
    private short[] samples = new short[0];
    private int samplesToDisplay = 512;
    private float currentRmsLevel = 0;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(2);
        linePaint.setAntiAlias(true);

        rmsPaint = new Paint();
        rmsPaint.setStyle(Paint.Style.FILL);
    }

    public void updateWaveform(short[] newSamples) {
        if (newSamples == null || newSamples.length == 0) return;

        // Keeps only the newest 512 samples: 2000 samples give startIdx 1488 and count 512, while
        // 100 samples give startIdx 0 and count 100.
        int startIdx = Math.max(0, newSamples.length - samplesToDisplay);
        int count = Math.min(newSamples.length, samplesToDisplay);

        samples = new short[count];
        System.arraycopy(newSamples, startIdx, samples, 0, count);

        postInvalidate();
    }

    public void updateRms(float rmsLevel) {
        currentRmsLevel = rmsLevel;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (samples.length == 0) return;

        float w = getWidth();
        float h = getHeight();
        float mid = h / 2;
        float xStep = w / samples.length;

        float lastX = 0, lastY = mid;
        // Spreading the 65536-value short range over the view height puts 32767 near the top and
        // -32768 at the bottom.
        float maxAmp = h / 65536f;

        for (int i = 0; i < samples.length; i++) {
            // The first segment starts at x 0 on the midline and each point advances one xStep, so
            // the last point lands at the right edge.
            float x = lastX + xStep;
            float y = mid - (samples[i] * maxAmp);
            canvas.drawLine(lastX, lastY, x, y, linePaint);
            lastX = x;
            lastY = y;
        }

        // Levels above 1 are clamped to a full-height bar; above 0.8 it is red, above 0.5 yellow,
        // otherwise green.
        float rmsHeight = Math.min(1.0f, currentRmsLevel);
        if (rmsHeight > 0.8f) rmsPaint.setColor(Color.RED);
        else if (rmsHeight > 0.5f) rmsPaint.setColor(Color.YELLOW);
        else rmsPaint.setColor(Color.GREEN);

        float barWidth = w * 0.1f;
        float barHeight = h * rmsHeight;
        canvas.drawRect(0, h - barHeight, barWidth, h, rmsPaint);
    }
}
