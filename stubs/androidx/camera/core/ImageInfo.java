/*
 * Stand-in for CameraX's ImageInfo: the rotation a frame needs to be upright.
 */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
