/*
 * Stand-in for the scanner SDK of iData devices: hands a symbology's on/off state to the device's
 * scanner service, which keeps it in the property persist.sys.iscan.symbology.<n> (through the
 * device's setprop). Throws when the device has no such service.
 */
package com.example.iscandemo;

import android.content.Context;

public class iScanInterface {
    private final Context context;

    public iScanInterface(Context context) {
        this.context = context;
    }

    public void setBarcodeEnable(int symbology, boolean enable) {
        try {
            Process process = new ProcessBuilder("setprop", "persist.sys.iscan.symbology." + symbology, enable ? "1" : "0")
                    .redirectErrorStream(true).start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("Scanner service refused symbology " + symbology);
            }
        } catch (java.io.IOException | InterruptedException e) {
            throw new IllegalStateException("No scanner service", e);
        }
    }
}
