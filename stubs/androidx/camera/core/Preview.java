/*
 * Stand-in for CameraX's Preview: shows each camera frame on the surface provider given to it.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

public class Preview extends UseCase {

    /**
     * Where the preview frames are drawn (PreviewView gives one).
     */
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    public boolean onFrame(int[] argb, int width, int height, int rotationDegrees) {
        if (surfaceProvider == null) {
            return false;
        }
        surfaceProvider.onFrame(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
        return true;
    }
}
