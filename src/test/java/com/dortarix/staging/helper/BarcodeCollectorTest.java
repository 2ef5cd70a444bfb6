package com.dortarix.staging.helper;

import static com.dortarix.staging.helper.ScanCodes.code;
import static com.dortarix.staging.helper.ScanCodes.compressed;
import static org.junit.Assert.assertEquals;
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

        public void onComplete(int sid, int total, String data, int flags) {
            calls.add("done " + sid + " " + total + " " + data + " " + flags);
        }
    };
    private final BarcodeCollector collector = new BarcodeCollector(recorder);

    @Test
    public void compressedPayloadAcrossPartsCompletes() throws Exception {
        // The é straddles two of the 5-byte reads of the inflated data.
        String body = compressed("{\"cmd\":\"copy\",\"dest\":\"xxé.txt\"}" + ScanCodes.GS + "{\"cmd\":\"wifi\"}");
        int half = body.length() / 2;
        collector.handleBarcode(code(1, 9, 8, 2, 1, body.substring(0, half)));
        assertTrue(collector.hasData());
        collector.handleBarcode(code(1, 9, 8, 2, 2, body.substring(half)));
        assertEquals(List.of("step 1/2", "step 2/2", "done 9 2 {\"cmd\":\"copy\",\"dest\":\"xxé.txt\"}\u001D{\"cmd\":\"wifi\"} 8"), calls);
    }

    @Test
    public void codeTooShortForAHeaderIsRejectedAndScanningGoesOn() {
        collector.handleBarcode("12");
        collector.handleBarcode(code(1, 4, 0, 1, 1, "]RAW~a"));
        assertEquals(List.of("version 0/1", "step 1/1", "done 4 1 a 0"), calls);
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
}
