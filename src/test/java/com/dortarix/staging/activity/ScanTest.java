/*
 * Feeds codes split into parts to each scan screen and checks that the parts are joined and the
 * script is handed to ExecuteActivity. Codes come from ScanCodes.code. In these tests its third
 * argument returns as the "flags" extra, its fourth is the part count shown in "Code x of y", and
 * its fifth is the part number. The hardware scanner takes codes as SCANRESULT broadcasts. The
 * camera screens take QR images fed through ProcessCameraProvider or CameraModeImpl. The reader
 * models read files of codes through ScanMode. PAYLOAD holds two entries joined by GS, and RAW
 * adds the "]RAW~" prefix that the handed-off script no longer carries.
 */
package com.dortarix.staging.activity;

import static com.dortarix.staging.helper.ScanCodes.GS;
import static com.dortarix.staging.helper.ScanCodes.code;
import static com.dortarix.staging.helper.ScanCodes.compressed;
import static com.dortarix.staging.helper.ScanCodes.qr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.dortarix.mlkit_barcode.DecoratedBarcodeView;
import com.dortarix.staging.R;
import com.dortarix.staging.host.CameraModeImpl;
import com.dortarix.staging.host.ScanMode;
import com.dortarix.staging.host.Screens;
import com.dortarix.staging.host.SettingsDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    private static final String PAYLOAD = "{\"cmd\":\"setting\",\"type\":\"g\",\"key\":\"a\",\"value\":\"1\"}" + GS + "{\"cmd\":\"wifi\",\"ssid\":\"x\"}";
    private static final String RAW = "]RAW~" + PAYLOAD;

    @Test
    public void hardwareScannerCollectsPartsAndHandsThemToExecute() {
        ShadowBuild.setModel("NAUTIZ_X2");
        Activity activity = Robolectric.setupActivity(BarcodeScanActivity.class);
        // The first 30 characters of RAW go into part 1 of 2. The screen plays one tone for the
        // accepted part and asks for the last code.
        scan(code(1, 4, 2, 2, 1, RAW.substring(0, 30)));
        assertEquals("Scan the last code", text(activity, R.id.textView));
        assertEquals("Code 1 of 2", text(activity, R.id.textViewSub));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        scan(code(1, 4, 2, 2, 2, RAW.substring(30)));
        assertHandedOff(activity, 2);
    }

    @Test
    public void hardwareScannerShowsWrongCodesAndTheReadError() {
        ShadowBuild.setModel("NAUTIZ_X2");
        Activity activity = Robolectric.setupActivity(BarcodeScanActivity.class);
        // A code with 2 as its first argument is refused as an unsupported version.
        scan(code(2, 4, 0, 1, 1, RAW));
        assertEquals("This code has an unsupported version", text(activity, R.id.textView));
        scan(code(1, 4, 0, 2, 1, "not"));
        // This part's second argument (7) differs from the 4 of the part already held, so it is
        // refused as belonging to another set.
        scan(code(1, 7, 0, 2, 2, " zlib"));
        assertEquals("This code belongs to another set", text(activity, R.id.textView));
        // The matching part 2 completes a body that cannot be read. The error dialog appears, and
        // OK closes the screen.
        scan(code(1, 4, 0, 2, 2, " zlib"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error reading the barcode data!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "com.dortarix.staging.sdk.AlgizRT7Impl")
    public void readerModelsScanWithTheTriggerAndRunTheSet() throws Exception {
        File dir = Files.createTempDirectory("scan").toFile();
        Files.write(new File(dir, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        // Both models run the same kind of single-part copy code. Screens is reset and the model's
        // settings device installed for each, and each must end on CompletedActivity with the file
        // copied.
        for (String model : new String[]{"Algiz RT7", "Nautiz_X9"}) {
            Screens.reset();
            ShadowBuild.setModel(model);
            SettingsDevice.install(model);
            File codes = new File(dir, model + ".codes"), copy = new File(dir, model + ".txt");
            // ISO-8859-1 maps each char to one byte, the same encoding scan() uses for broadcasts.
            Files.write(codes.toPath(), code(1, 4, 0, 1, 1, "]RAW~{\"cmd\":\"copy\",\"src\":\"" + dir + "/a.txt\",\"dest\":\""
                    + copy + "\"}").getBytes(StandardCharsets.ISO_8859_1));
            new ScanMode().run(new ArrayList<>(Collections.singletonList(codes.getPath())));
            assertTrue(model, Screens.current() instanceof CompletedActivity);
            assertEquals(model, "a", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void cameraScanDecodesFramesAndAsksBeforeCancellingAPartialScan() throws Exception {
        ShadowBuild.setModel("NAUTIZ_X6");
        // The compressed payload carries no RAW prefix and is split at 20 characters across two QR
        // parts.
        String body = compressed(PAYLOAD);
        Activity activity = Robolectric.setupActivity(CameraScanActivity.class);
        idle();
        assertTrue(ProcessCameraProvider.showFrame(qr(code(1, 12, 0, 2, 1, body.substring(0, 20)))));
        idle();
        assertEquals("Code 1 of 2", text(activity, R.id.textViewSub));
        // Back during a partial scan asks for confirmation and keeps the screen. Dismissing the
        // question lets scanning continue with part 2.
        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals("Are you sure you want to cancel the current scan?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(ProcessCameraProvider.showFrame(qr(code(1, 12, 0, 2, 2, body.substring(20)))));
        idle();
        assertHandedOff(activity, 0);
    }

    @Test
    public void cameraViewDecodesAgainAfterASingleScanAndReleasesTheCameraWhenRemoved() throws Exception {
        ShadowBuild.setModel("NAUTIZ_X6");
        Activity activity = Robolectric.setupActivity(CameraScanActivity.class);
        DecoratedBarcodeView view = activity.findViewById(R.id.zxing_barcode_scanner);
        List<String> results = new ArrayList<>();
        // A single decode stops after one result, so each pass arms it again before showing its
        // frame.
        for (String text : new String[]{"one", "two"}) {
            view.decodeSingle(result -> results.add(result.getValue()));
            idle();
            assertTrue(text, ProcessCameraProvider.showFrame(qr(text)));
            idle();
        }
        view.decodeContinuous(result -> results.add(result.getValue()));
        idle();
        assertTrue(ProcessCameraProvider.showFrame(qr("late")));
        // Stopping before the idle drops the "late" frame, so only "one" and "two" arrive.
        view.stopDecoding();
        idle();
        assertEquals(List.of("one", "two"), results);
        view.decodeContinuous(result -> results.add(result.getValue()));
        idle();
        ((ViewGroup) view.getParent()).removeView(view);
        // After the view is removed, showFrame reports false, meaning no camera is bound to take
        // the frame.
        assertFalse(ProcessCameraProvider.showFrame(qr("gone")));
    }

    @Test
    public void legacyCameraScanDecodesPreviewFrames() throws Exception {
        ShadowBuild.setModel("NAUTIZ_X6");
        // Switches the host to a legacy camera device before the screen is created.
        CameraModeImpl.legacyCameraDevice();
        Activity activity = Robolectric.setupActivity(LegacyCameraScanActivity.class);
        feedLegacy(activity, qr(code(1, 3, 1, 2, 1, RAW.substring(0, 25))));
        assertEquals("Code 1 of 2", text(activity, R.id.textViewSub));
        back(activity);
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        feedLegacy(activity, qr(code(1, 3, 1, 2, 2, RAW.substring(25))));
        assertHandedOff(activity, 1);
    }

    /**
     * Sends the code as the "bytedata" extra of a SCANRESULT broadcast, then idles so the screen's
     * receiver handles it.
     */
    private static void scan(String code) {
        byte[] bytes = code.getBytes(StandardCharsets.ISO_8859_1);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("bytedata", bytes));
        idle();
    }

    /**
     * Retries until CameraModeImpl accepts the frame or 20 seconds pass, idling between tries. It
     * then idles ten more times so the decoded result can reach the screen.
     */
    private static void feedLegacy(Activity activity, Bitmap image) {
        long end = System.currentTimeMillis() + 20000;
        while (!CameraModeImpl.feedLegacy(activity, image, "qr") && System.currentTimeMillis() < end) {
            idle();
            Thread.yield();
        }
        for (int i = 0; i < 10; i++) {
            idle();
        }
    }

    private static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The handed-off script must equal PAYLOAD, with the prefix or compression removed, and carry
     * the flags from the codes. The scan screen must be finishing.
     */
    private static void assertHandedOff(Activity activity, int flags) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExecuteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PAYLOAD, next.getStringExtra("raw"));
        assertEquals(flags, next.getIntExtra("flags", -1));
        assertTrue(activity.isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
