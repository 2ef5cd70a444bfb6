/*
 * Stand-in for CameraX's CameraSelector: which camera use cases bind to (the host's one camera).
 */
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
