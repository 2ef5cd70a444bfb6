/*
 * Stand-in for CameraX's PreviewView: draws the camera's latest frame, scaled to fit.
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.camera.core.Preview;

public class PreviewView extends View {
    private Bitmap frame;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return bitmap -> {
            frame = bitmap;
            postInvalidate();
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // In this stub the frame is scaled to fit, with bars at the sides, unlike PreviewView's
        // default FILL_CENTER, which crops the frame to fill the view.
        float scale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
        int w = Math.round(frame.getWidth() * scale);
        int h = Math.round(frame.getHeight() * scale);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        canvas.drawBitmap(frame, null, new Rect(left, top, left + w, top + h), null);
    }
}
