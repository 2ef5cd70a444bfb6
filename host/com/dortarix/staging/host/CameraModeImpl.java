package com.dortarix.staging.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.dortarix.staging.R;
import com.dortarix.staging.activity.LegacyCameraScanActivity;
import com.dortarix.staging.activity.MainActivity;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * ./run camera [--legacy] IMAGE...: the app on a model without a scanner; each image is what the
 * camera sees next. The ML Kit screen gets it through the CameraX stand-in, the legacy screen
 * (--legacy sets the legacy_camera_scan preference) as a preview frame of Robolectric's camera.
 */
public class CameraModeImpl implements HostMode {
    private final List<String> names = new ArrayList<>();
    private final List<Bitmap> images = new ArrayList<>();
    private int next;
    private boolean resting;

    @Override
    public void run(List<String> args) throws Exception {
        Application app = Screens.app();
        boolean legacy = args.remove("--legacy");
        if (System.getProperty("host.model") == null) {
            ShadowBuild.setModel("NAUTIZ_X6");
        }
        for (String file : args) {
            Bitmap image = BitmapFactory.decodeFile(file);
            if (image == null) {
                throw new IllegalArgumentException("Not an image: " + file);
            }
            names.add(file);
            images.add(image);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("legacy_camera_scan", legacy).commit();
        if (legacy) {
            legacyCameraDevice();
        }
        Screens.addDevice(legacy ? this::legacyFrame : this::cameraXFrame);
        Screens.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        Screens.idle();
    }

    private void cameraXFrame() {
        if (rest()) {
            return;
        }
        if (next < images.size() && ProcessCameraProvider.showFrame(images.get(next))) {
            System.out.println("-- camera sees " + names.get(next++));
            resting = true;
        }
    }

    private void legacyFrame() {
        Activity activity = Screens.current();
        if (!rest() && next < images.size() && activity instanceof LegacyCameraScanActivity
                && !activity.isFinishing() && feedLegacy(activity, images.get(next), names.get(next))) {
            next++;
            resting = true;
        }
    }

    /**
     * After a frame the camera waits one pass, so the screen the frame led to is shown first.
     */
    private boolean rest() {
        boolean rest = resting;
        resting = false;
        return rest;
    }

    /**
     * The device's parts the legacy screen uses: a back camera, and a media player that plays the
     * library's beep (any sound lasts 200 ms).
     */
    public static void legacyCameraDevice() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /**
     * Plays the camera the legacy screen opened (Robolectric's): gives the preview surface, then
     * hands the image as the next preview frame the decoder asked for and waits until it has
     * decoded it (the decoder posts to the main thread). False while the camera is not yet ready
     * for a frame.
     */
    public static boolean feedLegacy(Activity activity, Bitmap image, String name) {
        BarcodeView view = ((DecoratedBarcodeView) activity.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        TextureView texture = ReflectionHelpers.getField(view, "textureView");
        CameraInstance instance = view.getCameraInstance();
        Camera camera = instance == null ? null : ReflectionHelpers.getField(ReflectionHelpers.getField(instance, "cameraManager"), "camera");
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            if (texture != null && texture.getWidth() > 0 && texture.getSurfaceTexture() == null) {
                // The window's part: the preview surface is there, with the view's size.
                SurfaceTexture surface = new SurfaceTexture(0);
                texture.setSurfaceTexture(surface);
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
            }
            return false;
        }
        ShadowCamera shadow = shadowOf(camera);
        Camera.PreviewCallback callback = ReflectionHelpers.getField(shadow, "previewCallback");
        if (callback == null || view.getPreviewFramingRect() == null) {
            return false;
        }
        // A one-shot callback: the decoder asks again for each frame once it is done with one.
        ReflectionHelpers.setField(shadow, "previewCallback", null);
        Camera.Size size = camera.getParameters().getPreviewSize();
        System.out.println("-- camera sees " + name);
        // The decoder hands its result and its next frame request to the main thread, which has
        // nothing else to do meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
        callback.onPreviewFrame(nv21(image, size.width, size.height, view.getPreviewFramingRect()), camera);
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            sleep();
        }
        return true;
    }

    /**
     * The preview frame (NV21) of the camera held so that the image fills the viewfinder.
     */
    private static byte[] nv21(Bitmap image, int width, int height, Rect frame) {
        Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.WHITE);
        float scale = Math.min(frame.width() / (float) image.getWidth(), frame.height() / (float) image.getHeight());
        int w = Math.round(image.getWidth() * scale);
        int h = Math.round(image.getHeight() * scale);
        int left = frame.centerX() - w / 2;
        int top = frame.centerY() - h / 2;
        canvas.drawBitmap(image, null, new Rect(left, top, left + w, top + h), null);
        int[] argb = new int[width * height];
        scene.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            int p = argb[i];
            data[i] = (byte) ((77 * ((p >> 16) & 0xff) + 150 * ((p >> 8) & 0xff) + 29 * (p & 0xff)) >> 8);
        }
        for (int i = width * height; i < data.length; i++) {
            data[i] = (byte) 128;
        }
        return data;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
