/*
 * Stand-in for CameraX's ImageProxy: one camera frame handed to an analyzer; it must be closed
 * before the next frame comes.
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
