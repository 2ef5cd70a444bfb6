/*
 * Stand-in for CameraX's ProcessCameraProvider, with the camera device behind it: the host shows
 * the camera an image with showFrame(), and each use case bound to a started lifecycle owner gets
 * it as the next frame.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<LifecycleOwner> owners = new ArrayList<>();
    private final List<UseCase> useCases = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... cases) {
        for (UseCase useCase : cases) {
            owners.add(owner);
            useCases.add(useCase);
        }
    }

    public synchronized void unbindAll() {
        owners.clear();
        useCases.clear();
    }

    /**
     * The device's part: the camera sees this image as its next frame. Returns true when a bound,
     * started use case took it.
     */
    public static boolean showFrame(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getPixels(argb, 0, width, 0, 0, width, height);
        List<UseCase> started = new ArrayList<>();
        synchronized (INSTANCE) {
            for (int i = 0; i < INSTANCE.useCases.size(); i++) {
                if (INSTANCE.owners.get(i).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    started.add(INSTANCE.useCases.get(i));
                }
            }
        }
        boolean taken = false;
        for (UseCase useCase : started) {
            taken |= useCase.onFrame(argb, width, height, 0);
        }
        return taken;
    }
}
