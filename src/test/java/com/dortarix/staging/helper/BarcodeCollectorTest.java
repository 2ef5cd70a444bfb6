package com.dortarix.staging.helper;

import static com.dortarix.staging.helper.ScanCodes.code;
import static com.dortarix.staging.helper.ScanCodes.compressed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCollectorTest {

    private final List<String> calls = new ArrayList<>();
    private final BarcodeCollector.Callback recorder = new BarcodeCollector.Callback() {
        public void onWrongVersion(int version, int requiredVersion) {
            calls.add("version " + version + "/" + requiredVersion);
        }

        public void onWrongSid(int requiredSid, int sid) {
            calls.add("sid " + sid + "/" + requiredSid);
        }

        public void onBarcode(int sid, int step, int total) {
            calls.add("step " + step + "/" + total);
        }

        public void onDecodeError() {
            calls.add("error");
        }

        public void onCompete(int sid, int total, String data, int flags) {
            calls.add("done " + sid + " " + total + " " + data + " " + flags);
        }
    };
    private final BarcodeCollector collector = new BarcodeCollector(recorder);

    @Test
    public void compressedPayloadAcrossPartsCompletes() throws Exception {
        String body = compressed("{\"cmd\":\"setting\"}" + ScanCodes.GS + "{\"cmd\":\"wifi\"}");
        int half = body.length() / 2;
        collector.handleBarcode(code(1, 9, 8, 2, 1, body.substring(0, half)));
        assertTrue(collector.hasData());
        collector.handleBarcode(code(1, 9, 8, 2, 2, body.substring(half)));
        assertEquals(List.of("step 1/2", "step 2/2", "done 9 2 {\"cmd\":\"setting\"}\u001D{\"cmd\":\"wifi\"} 8"), calls);
    }

    @Test
    public void wrongVersionAndSidAreReportedAndScanningGoesOn() {
        collector.handleBarcode(code(2, 5, 0, 2, 1, "]RAW~a"));
        collector.handleBarcode(code(1, 5, 0, 2, 1, "]RAW~a"));
        collector.handleBarcode(code(1, 6, 0, 2, 2, "b"));
        collector.handleBarcode(code(1, 5, 0, 2, 2, "b"));
        assertEquals(List.of("version 2/1", "step 1/2", "sid 6/5", "step 2/2", "done 5 2 ab 0"), calls);
    }

    @Test
    public void repeatedAndSkippedStepsAreDropped() {
        collector.handleBarcode(code(1, 3, 0, 3, 1, "]RAW~a"));
        collector.handleBarcode(code(1, 3, 0, 3, 1, "]RAW~a"));
        collector.handleBarcode(code(1, 3, 0, 3, 3, "c"));
        collector.handleBarcode(code(1, 3, 0, 3, 2, "b"));
        collector.handleBarcode(code(1, 3, 0, 3, 3, "c"));
        assertEquals(List.of("step 1/3", "step 2/3", "step 3/3", "done 3 3 abc 0"), calls);
    }

    @Test
    public void emptyOrUndecodableBodyIsAReadError() {
        collector.handleBarcode(code(1, 1, 0, 1, 1, "not zlib"));
        BarcodeCollector empty = new BarcodeCollector(recorder);
        assertFalse(empty.hasData());
        empty.handleBarcode(code(1, 2, 0, 1, 1, "]RAW~"));
        assertEquals(List.of("step 1/1", "error", "step 1/1", "error"), calls);
    }
}
