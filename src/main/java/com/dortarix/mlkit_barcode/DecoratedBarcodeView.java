/*
 * Shows a CameraX back-camera preview under a darkened viewfinder overlay and runs ML Kit barcode
 * decoding on its frames. decodeSingle and decodeContinuous store a mode and callback, then start
 * the camera. Once the provider is ready, startCamera builds the preview and an analysis use case
 * for the chosen formats and binds both to a private lifecycle owner. Each result passes a mode
 * check, so single mode calls stopDecoding after the first one. pause, resume and detachment only
 * change the state that owner reports.
 */
package com.dortarix.mlkit_barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.dortarix.staging_mlkit_barcode.R;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DecoratedBarcodeView extends FrameLayout implements LifecycleObserver {
    /**
     * NONE is set by stopDecoding; SINGLE makes the result handler stop after one callback.
     */
    private enum DecodeMode {NONE, SINGLE, CONTINUOUS}
    /**
     * Single background thread on which CameraX runs the analyzer; it is created in initialize and
     * shut down on detach.
     */
    private ExecutorService cameraExecutor;
    private ProcessCameraProvider cameraProvider;
    private PreviewView previewView;
    private ViewfinderView viewFinder;
    private TextView statusView;
    private int[] barcodeFormats;

    private DecodeMode decodeMode = DecodeMode.NONE;
    private BarcodeCallback callback = null;

    /**
     * State reported by the private owner. Only pause, resume and onDetachedFromWindow change it.
     */
    private Lifecycle.State lifecycleState = Lifecycle.State.INITIALIZED;

    /**
     * Each getLifecycle call builds a new Lifecycle that reads lifecycleState when asked;
     * addObserver and removeObserver do nothing, so no observer is told of state changes.
     */
    private final LifecycleOwner lifecycleOwner = () -> new Lifecycle() {
        @Override
        public void addObserver(@NonNull LifecycleObserver observer) {

        }

        @Override
        public void removeObserver(@NonNull LifecycleObserver observer) {

        }

        @NonNull
        @Override
        public State getCurrentState() {
            return lifecycleState;
        }
    };

    public DecoratedBarcodeView(Context context) {
        super(context);
        initialize(null);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        lifecycleState = Lifecycle.State.DESTROYED;
        cameraExecutor.shutdown();
    }

    private void initialize(@Nullable AttributeSet attrs) {
        ((LifecycleOwner) getContext()).getLifecycle().addObserver(this);
        cameraExecutor = Executors.newSingleThreadExecutor();


        // The layout must contain the preview surface and viewfinder ids checked below; the status
        // view may be absent.
        inflate(getContext(), R.layout.barcode_scanner, this);

        previewView = findViewById(R.id.zxing_barcode_surface);
        if (previewView == null) {
            throw new IllegalArgumentException("There is no a androidx.camera.view.PreviewView on provided layout with the id \"zxing_barcode_surface\".");
        }

        viewFinder = findViewById(R.id.zxing_viewfinder_view);
        if (viewFinder == null) {
            throw new IllegalArgumentException("There is no a com.journeyapps.barcodescanner.ViewfinderView on provided layout with the id \"zxing_viewfinder_view\".");
        }
        statusView = findViewById(R.id.zxing_status_view);
    }

    public void pause() {
        lifecycleState = Lifecycle.State.CREATED;
    }

    public void resume() {
        lifecycleState = Lifecycle.State.RESUMED;
    }

    /**
     * Calling a decode method again rebinds the camera with the new mode and callback, since
     * startCamera unbinds everything first.
     */
    public void decodeSingle(BarcodeCallback barcodeCallback) {
        this.decodeMode = DecodeMode.SINGLE;
        this.callback = barcodeCallback;
        startDecoderThread();
    }

    public void decodeContinuous(BarcodeCallback barcodeCallback) {
        this.decodeMode = DecodeMode.CONTINUOUS;
        this.callback = barcodeCallback;
        startDecoderThread();
    }

    public void stopDecoding() {
        this.decodeMode = DecodeMode.NONE;
        this.callback = null;
        stopDecoderThread();
    }

    /**
     * Read when startCamera builds the scanner options, so formats set after a decode call take
     * effect only on the next one.
     */
    public void setBarcodeFormats(int... formats) {
        this.barcodeFormats = formats;
    }

    private void startDecoderThread() {
        startCamera();
    }

    private void stopDecoderThread() {
        cameraProvider.unbindAll();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture
                = ProcessCameraProvider.getInstance(getContext());

        // The listener runs on the main thread once the provider future completes, so the preview
        // and overlay views are touched there.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();

                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // The viewfinder frame is taken from the preview's drawing rect as it stands when
                // the provider becomes ready.
                Rect cropRect = new Rect();
                previewView.getDrawingRect(cropRect);
                viewFinder.setPreviewFramingRect(cropRect);

                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                // Keep-only-latest drops frames that arrive while the analyzer still holds one, so
                // decoding never builds a backlog.
                ImageAnalysis imageAnalysis =
                        new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                BarcodeScannerOptions.Builder optionBuilder = new BarcodeScannerOptions.Builder();
                // The options builder takes a first format plus varargs, so an array {A, B, C} is
                // passed as A and {B, C}; null or empty means every format.
                if (barcodeFormats == null || barcodeFormats.length == 0) {
                    optionBuilder.setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS);
                }
                else if (barcodeFormats.length == 1) {
                    optionBuilder.setBarcodeFormats(barcodeFormats[0]);
                }
                else {
                    optionBuilder.setBarcodeFormats(barcodeFormats[0], Arrays.copyOfRange(barcodeFormats, 1, barcodeFormats.length));
                }

                // In single mode, decoding stops after the first reported result. A result that
                // comes after stopDecoding is dropped.
                BarcodeAnalyzer analyzer = new BarcodeAnalyzer(optionBuilder.build(), result -> {
                    if (callback == null) {
                        return;
                    }
                    callback.barcodeResult(result);
                    if (decodeMode == DecodeMode.SINGLE) {
                        stopDecoding();
                    }
                });

                imageAnalysis.setAnalyzer(cameraExecutor, analyzer);

                // Unbinding first lets a repeated decode call replace the earlier use cases
                // instead of adding to them.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }
}
