/*
 * Stand-in for CameraX's UseCase: what a bound camera feeds its frames to.
 */
package androidx.camera.core;

public abstract class UseCase {
    /**
     * Hands one camera frame (ARGB pixels, width x height) to this use case. Returns false when
     * the use case could take no frame now.
     */
    public abstract boolean onFrame(int[] argb, int width, int height, int rotationDegrees);
}
