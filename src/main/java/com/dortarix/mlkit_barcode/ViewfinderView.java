/*
 * Draws a translucent mask over everything outside a framing rect and redraws the area around it
 * every 80 ms. The rect comes from setPreviewFramingRect, which shrinks the given bounds by a
 * margin and squares tall shapes; until it is called, onDraw draws nothing.
 */
package com.dortarix.mlkit_barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {

    protected static final String TAG = "ViewfinderView";

    protected static final long ANIMATION_DELAY = 80L;

    protected static final int POINT_SIZE = 6;

    protected static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    /**
     * Fraction of the shorter side that calculateFramingRect removes from each edge.
     */
    private double marginFraction = 0.1;

    protected final Paint paint;

    protected Rect framingRect;

    protected final int maskColor;
    protected final int laserColor;

    protected int scannerAlpha;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.maskColor = Color.parseColor("#60000000");
        this.laserColor = Color.parseColor("#ffcc0000");

        scannerAlpha = 0;
    }

    public void setPreviewFramingRect(Rect rect) {
        framingRect = calculateFramingRect(rect);
        invalidate();
        requestLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = framingRect;
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        // Right and bottom use +1 so the frame's right column and bottom row stay unmasked,
        // treating those edges as inclusive.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        // Request another update at the animation interval, limited to
        // the framing rect plus a small border.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left - POINT_SIZE,
                frame.top - POINT_SIZE, frame.right + POINT_SIZE,
                frame.bottom + POINT_SIZE);
    }

    /**
     * Insets by a tenth of the shorter side, then trims height to match width when taller.
     * Example: 1000x2000 gives a margin of 100, leaving 800x1800, then 500 comes off top and
     * bottom for an 800x800 square; a wider rect stays wider than tall.
     */
    protected Rect calculateFramingRect(Rect rect) {
        Rect framingRect = new Rect(rect);
        int margin = (int) Math.min(framingRect.width() * marginFraction, framingRect.height() * marginFraction);
        framingRect.inset(margin, margin);
        if (framingRect.height() > framingRect.width()) {
            framingRect.inset(0, (framingRect.height() - framingRect.width()) / 2);
        }

        return framingRect;
    }
}
