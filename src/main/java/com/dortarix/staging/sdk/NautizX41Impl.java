/*
 * Runs the same scanner broadcast protocol, scan receiver and power-alarm provider code as
 * NautizX2Impl for another model, without the extras logging and with one fixed version key. Its
 * static setPower(Context, boolean), also called by NautizX2Impl, picks a path by API level. On
 * 30+ it opens or closes the scanner through a named system service by reflection; on 26–29 it
 * starts the scanner service, waits for its process and broadcasts the enable flag; below that it
 * only broadcasts. initialize must come before deinitialize, because deinitialize unregisters the
 * receiver that initialize registers.
 */
package com.dortarix.staging.sdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.dortarix.staging.data.Alarm;
import com.dortarix.staging.helper.ShellHelper;

import org.jetbrains.annotations.NotNull;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

@RequiresApi(api = Build.VERSION_CODES.O)
public class NautizX41Impl extends DeviceApi {
    /**
     * Static: the constructor replaces it with the instance name, so the static setPower and
     * setPowerAlarmImpl log under the name of the latest instance.
     */
    private static String TAG = "NautizX41Impl";

    private static final String KEY_BARCODE_STARTSCAN_ACTION = "android.intent.action.BARCODESTARTSCAN";
    private static final String KEY_BARCODE_STOPSCAN_ACTION = "android.intent.action.BARCODESTOPSCAN";
    private static final String KEY_BARCODE_ENABLESCANNER_ACTION = "android.intent.action.BARCODESCAN";

    private static final String KEY_OUTPUT_ACTION = "android.intent.action.BARCODEOUTPUT";

    private static final String KEY_BEEP_ACTION = "android.intent.action.BEEP";
    private static final String KEY_FAILUREBEEP_ACTION = "android.intent.action.FAILUREBEEP";
    private static final String KEY_FAILUREBROADCAST_ACTION = "android.intent.action.FAILUREBROADCAST";

    private ScanReceiver scanReceiver;

    NautizX41Impl(@NonNull String name, @NonNull Context context, @NonNull ScannerCallback callback) {
        super(name, context, callback);
        TAG = name;
    }

    @Override
    public void setScannerTriggerOn(int value) {
        // 1 starts a scan and 0 stops it; other values send nothing.
        if (value == 1) {
            Intent intent = new Intent(KEY_BARCODE_STARTSCAN_ACTION);
            context.sendBroadcast(intent);
        } else if (value == 0) {
            Intent intent = new Intent(KEY_BARCODE_STOPSCAN_ACTION);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void setPower(boolean on) {
        // Passes this instance's context to the static form below.
        setPower(context, on);
    }
    public static void setPower(Context context, boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Object instance = context.getSystemService("idata");
            // If the service lookup returns null, nothing at all happens on API 30+, not even the
            // setprop command.
            if (instance != null) {
                // Runs the setprop shell command through ShellHelper before each open or close.
                ShellHelper.runCommand("setprop persist.sys.gms.iscan.ok true");
                Method method = null;
                try {
                    // If getMethod throws, method stays null, and the warning below logs null as
                    // the name.
                    method = instance.getClass().getMethod(on ? "openScan" : "closeScan");
                    method.invoke(instance);
                    Timber.tag(TAG).d("Called %s on iDataManager", method);
                } catch (Exception e) {
                    Timber.tag(TAG).w("Failed to call %s", method);
                    e.printStackTrace();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.auto.iscan", "com.android.auto.iscan.ScannerServices"));
                    // After starting the service, this polls every 200 ms on the calling thread
                    // for as long as no process named com.android.auto.iscan is listed, then sends
                    // the on flag. Any exception skips the broadcast without a trace.
                    context.startForegroundService(intent);
                    // wait until the scanner service process is up
                    while (!isAppRunning(context, "com.android.auto.iscan")) {
                        SystemClock.sleep(200);
                    }
                    Intent enableIntent = new Intent(KEY_BARCODE_ENABLESCANNER_ACTION);
                    enableIntent.putExtra(KEY_BARCODE_ENABLESCANNER_ACTION, on);
                    context.sendBroadcast(enableIntent);
                } catch (Exception ex) {
                }
            } else {
                // Below API 26, only the enable broadcast with the on flag is sent.
                Intent enableIntent = new Intent(KEY_BARCODE_ENABLESCANNER_ACTION);
                enableIntent.putExtra(KEY_BARCODE_ENABLESCANNER_ACTION, on);
                context.sendBroadcast(enableIntent);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean hasScanner() {
        // Always false for this model, whatever hardware is present.
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void initialize() {
        // Starting the service is best effort; the enable broadcast, the settings and the receiver
        // registration follow regardless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.auto.iscan", "com.android.auto.iscan.ScannerServices"));
                context.startForegroundService(intent);
            } catch (Exception ex) {
            }
        }
        Intent enableIntent = new Intent(KEY_BARCODE_ENABLESCANNER_ACTION);
        enableIntent.putExtra(KEY_BARCODE_ENABLESCANNER_ACTION, true);
        context.sendBroadcast(enableIntent);

        // deinitialize reverses these settings in the same order: output 0, both beeps on, failure
        // broadcasts off.
        setOutputMode(1);
        enablePlayBeep(false);
        enableFailurePlayBeep(false);
        setErrorBroadCast(true);
        scanReceiver = new ScanReceiver();
        // Exported so the scanner app's SCANRESULT broadcast can reach it.
        ContextCompat.registerReceiver(context, scanReceiver, new IntentFilter("android.intent.action.SCANRESULT"), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void deinitialize() {
        setOutputMode(0);
        enablePlayBeep(true);
        enableFailurePlayBeep(true);
        setErrorBroadCast(false);
        context.unregisterReceiver(scanReceiver);
    }

    @Override
    public String getVersionPropKey() {
        // The same key on every API level, unlike NautizX2Impl.
        return "ro.build.display.id";
    }

    @NonNull
    @Override
    public String getModel() {
        return "NAUTIZ_X41";
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    @Override
    public void setPowerAlarm(Context context, @NotNull PowerAlarmType type, boolean enabled, int hour, int minute) {
        // STARTUP maps to 1 and SHUTDOWN to 2; any other value writes nothing.
        int typeInt = 0;
        if (type == PowerAlarmType.STARTUP) {
            typeInt = 1;
        } else if (type == PowerAlarmType.SHUTDOWN) {
            typeInt = 2;
        }
        if (typeInt != 0) {
            setPowerAlarmImpl(context, typeInt, enabled, hour, minute);
        }
    }
    /**
     * Reads row typeInt from the provider, writes enabled, hour, minutes and daysofweek 127 back
     * to the row whose _id is typeInt, then broadcasts the Alarm as raw Parcel bytes. A null
     * cursor returns before any write.
     */
    public static void setPowerAlarmImpl(Context context, int typeInt, boolean enabled, int hour, int minute) {
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.mediatek.schpwronoff/schpwr/" + typeInt), null, null, null, null);
        if (cursor == null) return;
        cursor.moveToFirst();
        Alarm alarm = new Alarm(cursor);
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        values.put("hour", hour);
        values.put("minutes", minute);
        values.put("daysofweek", 127);
        context.getContentResolver().update(Uri.parse("content://com.mediatek.schpwronoff/schpwr/" + typeInt), values, "_id = ?", new String[]{String.valueOf(typeInt)});
        // The trigger is today at hour:minute, keeping the current seconds, or tomorrow if that
        // has passed. With 06:45, a call at 23:10 gives tomorrow 06:45, and a call at 05:00 gives
        // today 06:45.
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        if (now > calendar.getTime().getTime()) {
            Timber.tag(TAG).d("schpwronoff: alert for next day");
            calendar.add(Calendar.DATE, 1);
        }
        alarm.enabled = enabled;
        alarm.hour = hour;
        alarm.minutes = minute;
        alarm.daysOfWeek = 127;
        alarm.time = calendar.getTime().getTime();
        Intent intent = new Intent("com.android.settings.schpwronoff.PWR_ON_ALERT");
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent.putExtra("intent.extra.alarm_raw", parcel.marshall());
        context.sendBroadcast(intent);
    }

    /**
     * Each boolean setting helper sends one broadcast that uses its action string as the extra
     * key.
     */
    private void enablePlayBeep(boolean value) {
        Intent intent = new Intent(KEY_BEEP_ACTION);
        intent.putExtra(KEY_BEEP_ACTION, value);
        context.sendBroadcast(intent);
    }

    private void enableFailurePlayBeep(boolean value) {
        Intent intent = new Intent(KEY_FAILUREBEEP_ACTION);
        intent.putExtra(KEY_FAILUREBEEP_ACTION, value);
        context.sendBroadcast(intent);
    }

    private void setErrorBroadCast(boolean value) {
        Intent intent = new Intent(KEY_FAILUREBROADCAST_ACTION);
        intent.putExtra(KEY_FAILUREBROADCAST_ACTION, value);
        context.sendBroadcast(intent);
    }

    private void setOutputMode(int value) {
        Intent intent = new Intent(KEY_OUTPUT_ACTION);
        intent.putExtra(KEY_OUTPUT_ACTION, value);
        context.sendBroadcast(intent);
    }

    /**
     * Static so that the static setPower can poll it. It matches process names exactly against
     * packageName and treats a null list as not running.
     */
    private static boolean isAppRunning(Context context, final String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
                if (appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each SCANRESULT broadcast it makes exactly one onScanResult or onScanError call.
     */
    private class ScanReceiver extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.S)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"android.intent.action.SCANRESULT".equals(action)) return;

            String barCode = intent.getStringExtra("value");
            // From API 28 only the bytedata bytes count and the value string read above is
            // discarded; missing or empty bytes report an error and return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                barCode = null;
                try {
                    // ISO-8859-1 maps each byte to one char of the same value, so 5 bytes give a
                    // 5-char string with the raw data intact.
                    byte[] barcodeBytes = intent.getByteArrayExtra("bytedata");
                    if (barcodeBytes == null || barcodeBytes.length == 0) {
                        scannerCallback.onScanError(null);
                        return;
                    }
                    // 可以输出原始的条码数据
                    barCode = new String(barcodeBytes, "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {

                }
            }

            // Below API 28, a missing or empty value string is reported as an error.
            if (TextUtils.isEmpty(barCode)) {
                scannerCallback.onScanError(null);
            } else {
                scannerCallback.onScanResult(barCode, null);
            }
        }
    }
}
