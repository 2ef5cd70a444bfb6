/*
 * Stand-in for com.github.lzyzsd.circleprogress.ArcProgress (not served): draws a progress arc
 * with the percentage in its middle and the bottom text under it.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {
    private static final float ARC_ANGLE = 288f;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress;
    private String bottomText = "";

    public ArcProgress(Context context, AttributeSet attrs) {
        // The attrs go only to View. This stub reads none of the library's own arc attributes,
        // such as colours, stroke width or text size, so the look set below is fixed.
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.min(progress, max);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = arcPaint.getStrokeWidth();
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        float start = 270 - ARC_ANGLE / 2;
        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, start, ARC_ANGLE, false, arcPaint);
        arcPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        canvas.drawArc(bounds, start, ARC_ANGLE * progress / Math.max(max, 1), false, arcPaint);
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f, textPaint);
        canvas.drawText(bottomText, getWidth() / 2f, getHeight() - inset * 2, textPaint);
    }
}
