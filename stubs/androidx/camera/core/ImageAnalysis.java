/*
 * Stand-in for CameraX's ImageAnalysis: hands each camera frame, as a YUV_420_888 image, to the
 * analyzer on its executor. Like STRATEGY_KEEP_ONLY_LATEST, a frame that comes while the analyzer
 * still holds the last one (not closed) is dropped.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            // The strategy is ignored in this stub; in CameraX it chooses how frames back up while
            // the analyzer is busy.
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    private Executor executor;
    private Analyzer analyzer;
    private volatile boolean frameOpen;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Returns once the analyzer has returned from analyze() for this frame.
     */
    @Override
    public boolean onFrame(int[] argb, int width, int height, int rotationDegrees) {
        // In this stub, a frame that comes while the last one is unclosed is dropped, whereas
        // CameraX under STRATEGY_KEEP_ONLY_LATEST holds the newest such frame and delivers it
        // after close.
        if (analyzer == null || frameOpen) {
            return false;
        }
        frameOpen = true;
        Frame frame = new Frame(argb, width, height, rotationDegrees);
        Analyzer target = analyzer;
        CountDownLatch done = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                target.analyze(frame);
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private final class Frame implements ImageProxy, ImageInfo {
        private final YuvImage image;
        private final int rotationDegrees;

        Frame(int[] argb, int width, int height, int rotationDegrees) {
            this.image = new YuvImage(argb, width, height);
            this.rotationDegrees = rotationDegrees;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return rotationDegrees;
        }

        @Override
        public void close() {
            frameOpen = false;
        }
    }

    /**
     * The frame in the camera's YUV_420_888 layout: full-size luma, half-size grey chroma.
     */
    private static final class YuvImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        YuvImage(int[] argb, int width, int height) {
            this.width = width;
            this.height = height;
            byte[] y = new byte[width * height];
            for (int i = 0; i < y.length; i++) {
                int p = argb[i];
                y[i] = (byte) ((77 * ((p >> 16) & 0xff) + 150 * ((p >> 8) & 0xff) + 29 * (p & 0xff)) >> 8);
            }
            int cw = (width + 1) / 2;
            byte[] chroma = new byte[cw * ((height + 1) / 2)];
            // Both chroma planes are fixed at 128, so every frame reaches the analyzer without
            // colour, unlike a real camera frame.
            java.util.Arrays.fill(chroma, (byte) 128);
            planes = new Plane[]{new YuvPlane(y, width), new YuvPlane(chroma, cw), new YuvPlane(chroma.clone(), cw)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // The timestamp is always 0 here, where a camera Image carries its capture time.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    private static final class YuvPlane extends Image.Plane {
        private final byte[] data;
        private final int rowStride;

        YuvPlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }
}
