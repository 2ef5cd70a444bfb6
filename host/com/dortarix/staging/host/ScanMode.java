package com.dortarix.staging.host;

import android.app.Application;
import android.barcode.BarCodeManager;
import android.content.Intent;
import android.os.Build;

import com.dortarix.staging.activity.BarcodeScanActivity;
import com.dortarix.staging.activity.MainActivity;
import com.dortarix.staging.sdk.DeviceApi;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * ./run scan FILE: plays the device's hardware scanner. Each line of FILE is one code read (its
 * bytes as they are, or "base64:..." for codes whose bytes hold a line break), sent as the
 * scanner's SCANRESULT broadcast that the NAUTIZ_X2 impl listens for; on the Algiz RT7 and the
 * Nautiz X9 put in front of the reader, and the screen's trigger is tapped.
 */
public class ScanMode implements HostMode {
    static final String SCAN_ACTION = "android.intent.action.SCANRESULT";

    @Override
    public void run(List<String> args) throws Exception {
        Application app = Screens.app();
        DeviceApi device = DeviceApi.Factory.create(app, null);
        if (device != null && device.hasScanner()) {
            Screens.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        } else {
            // NautizX2Impl.hasScanner() reads /proc/driver/camtype, a file of the device only.
            System.out.println("-- " + Build.MODEL + ": the scanner check reads a device file this host has not;"
                    + " starting BarcodeScanActivity as the launcher does on a device with a scanner");
            Screens.start(new Intent(app, BarcodeScanActivity.class));
        }
        Screens.idle();
        for (byte[] code : readCodes(args.get(0))) {
            System.out.println("-- scanner reads " + code.length + " bytes: "
                    + new String(code, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e]", "."));
            switch (Build.MODEL) {
                case "Algiz RT7":
                    BarCodeReader.showCode(code);
                    Screens.tap("imageButtonTrigger");
                    break;
                case "Nautiz_X9":
                    BarCodeManager.showCode(code);
                    Screens.tap("imageButtonTrigger");
                    break;
                default:
                    app.sendBroadcast(scanIntent(code));
            }
            Screens.idle();
        }
    }

    static Intent scanIntent(byte[] code) {
        return new Intent(SCAN_ACTION)
                .putExtra("value", new String(code, StandardCharsets.ISO_8859_1))
                .putExtra("bytedata", code);
    }

    static List<byte[]> readCodes(String file) throws Exception {
        List<byte[]> codes = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] data = Files.readAllBytes(Paths.get(file));
        for (int i = 0; i <= data.length; i++) {
            if (i < data.length && data[i] != '\n') {
                line.write(data[i]);
                continue;
            }
            byte[] code = line.toByteArray();
            line.reset();
            int end = code.length > 0 && code[code.length - 1] == '\r' ? code.length - 1 : code.length;
            String text = new String(code, 0, end, StandardCharsets.ISO_8859_1);
            if (text.trim().isEmpty()) {
                continue;
            }
            codes.add(text.startsWith("base64:") ? Base64.getDecoder().decode(text.substring(7).trim())
                    : text.getBytes(StandardCharsets.ISO_8859_1));
        }
        return codes;
    }
}
