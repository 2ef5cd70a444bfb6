/*
 * Drives a broadcast-controlled barcode scanner and a scheduled power-on/off provider for one
 * device model, under the DeviceApi contract. initialize starts the scanner service, sends several
 * setting broadcasts and registers ScanReceiver, which turns each scan-result broadcast into an
 * onScanResult or onScanError call on the inherited scannerCallback. deinitialize sends the
 * opposite settings and unregisters that receiver, so initialize has to run first. setPower adds a
 * reflective restart of the scanner service on API 33 and later, then passes every call on to
 * NautizX41Impl.setPower. setPowerAlarmImpl is static and NautizX9Impl calls it as well.
 */
package com.dortarix.staging.sdk;

import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.dortarix.staging.data.Alarm;

import org.jetbrains.annotations.NotNull;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

@RequiresApi(api = Build.VERSION_CODES.M)
public class NautizX2Impl extends DeviceApi {
    /**
     * Static and not final: each constructor call appends "." plus the instance name to this one
     * shared string, so all instances and the static setPowerAlarmImpl log under the combined tag.
     */
    private static String TAG = "NautizX2Impl";

    /**
     * Action strings for the scanner broadcasts. For the setting actions (enable, output, beep,
     * failure beep, failure broadcast), the same string is also the key of the single extra that
     * carries the value.
     */
    private static final String KEY_BARCODE_STARTSCAN_ACTION = "android.intent.action.BARCODESTARTSCAN";
    private static final String KEY_BARCODE_STOPSCAN_ACTION = "android.intent.action.BARCODESTOPSCAN";
    private static final String KEY_BARCODE_ENABLESCANNER_ACTION = "android.intent.action.BARCODESCAN";

    private static final String KEY_OUTPUT_ACTION = "android.intent.action.BARCODEOUTPUT";

    private static final String KEY_BEEP_ACTION = "android.intent.action.BEEP";
    private static final String KEY_FAILUREBEEP_ACTION = "android.intent.action.FAILUREBEEP";
    private static final String KEY_FAILUREBROADCAST_ACTION = "android.intent.action.FAILUREBROADCAST";

    /**
     * Created and registered in initialize, and unregistered in deinitialize.
     */
    private ScanReceiver scanReceiver;

    NautizX2Impl(@NonNull String name, @NonNull Context context, @NonNull ScannerCallback callback) {
        super(name, context, callback);
        TAG += "." + name;
    }

    @Override
    public void setScannerTriggerOn(int value) {
        // Only 1 starts a scan and 0 stops it; any other value sends nothing.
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
        // The restart sequence runs only when switching on at API 33 or higher, but every call, on
        // or off, still reaches the NautizX41Impl call at the end.
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String packName = "com.idata.iscanv2";
            // The property is set and the package force-stopped by reflection, and both helpers
            // only print failures, so the sequence goes on whatever they return.
            setProperty("persist.idata.device.code", "50S-V01-R01");
            ActivityManager am = context.getSystemService(ActivityManager.class);
            forceStopPackage(am, packName);
            try{
                // Blocks the calling thread for one second before the service starts again; with
                // the 200 ms pause below, an on call here takes at least 1.2 s.
                Thread.sleep(1000);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            final String serviceName = packName + ".SendResultService";
            Intent intent = new Intent();
            intent.setClassName(packName, serviceName);
            context.startForegroundService(intent);

            // The service is looked up by name and driven by reflection; if the lookup returns
            // null, getClass throws inside each try and the exception is only printed.
            final Object iDataManager = context.getSystemService("idata");
            try {
                // closeScan, then openScan 200 ms later, so the scanner is cycled even if it was
                // already open.
                Method closeMethod = iDataManager.getClass().getMethod("closeScan");
                closeMethod.invoke(iDataManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                Thread.sleep(200);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            try {
                Method openMethod = iDataManager.getClass().getMethod("openScan");
                openMethod.invoke(iDataManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On API 33+ with on, this runs after the restart, and NautizX41Impl.setPower then calls
        // openScan again on the same named service (API 30+ path).
        NautizX41Impl.setPower(context, on);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean hasScanner() {
        int scanCameraType = -1;
        try {
            InputStreamReader ir = new InputStreamReader(new FileInputStream("/proc/driver/camtype"));
            int firstChar;
            // The first character is turned into a number below by subtracting 48, e.g. '3' (51)
            // gives 3; a read at end of file returns -1, which gives -49.
            firstChar = ir.read();
            // first character is an ASCII digit
            scanCameraType = firstChar - 48;
            // On IOException, such as a missing file, scanCameraType stays -1.
            ir.close();
        } catch (IOException e) {

        }
        // Only type 3 counts as a scanner; -1, -49 and every other digit return false.
        if (scanCameraType == 3) {
            return true;
        } else {
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void initialize() {
        // Starting the service is tried only on API 26+. Any exception is swallowed, and the
        // enable broadcast is sent either way.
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

        // Sets output mode 1, turns both beeps off and turns failure broadcasts on; deinitialize
        // sends the opposite values (0, true, true, false) in the same order.
        setOutputMode(1);
        enablePlayBeep(false);
        enableFailurePlayBeep(false);
        setErrorBroadCast(true);
        scanReceiver = new ScanReceiver();
        // Registered as exported so that the SCANRESULT broadcast sent by the separate scanner app
        // can reach this receiver.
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
        // Chooses the key by exact SDK level: 23 and 24 each have their own key, and every other
        // level, 25 included, uses ro.build.display.id.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.M: {
                return "ro.bdmisc.software_version";
            }
            case Build.VERSION_CODES.N: {
                return "ro.custom.build.version";
            }
            default: {
                return "ro.build.display.id";
            }
        }
    }

    @NonNull
    @Override
    public String getModel() {
        return "NAUTIZ_X2";
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    @Override
    public void setPowerAlarm(Context context, @NotNull PowerAlarmType type, boolean enabled, int hour, int minute) {
        // Maps the enum to a provider row: STARTUP is 1 and SHUTDOWN is 2; any other value leaves
        // 0, and nothing is written.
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
     * Reads the alarm row, writes the new settings back, then broadcasts the same alarm with its
     * next trigger time. For SHUTDOWN, typeInt 2 queries .../schpwr/2 and updates the row where
     * _id = 2, so typeInt is both the path segment and the row id.
     */
    public static void setPowerAlarmImpl(Context context, int typeInt, boolean enabled, int hour, int minute) {
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.mediatek.schpwronoff/schpwr/" + typeInt), null, null, null, null);
        // A null cursor ends the call with nothing written or sent; fields not set below keep the
        // values read from the first row.
        if (cursor == null) return;
        cursor.moveToFirst();
        Alarm alarm = new Alarm(cursor);
        cursor.close();
        // The provider row and the broadcast Alarm get the same enabled, hour, minute and 127 days
        // values.
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        values.put("hour", hour);
        values.put("minutes", minute);
        values.put("daysofweek", 127);
        context.getContentResolver().update(Uri.parse("content://com.mediatek.schpwronoff/schpwr/" + typeInt), values, "_id = ?", new String[]{String.valueOf(typeInt)});
        // Calendar.getInstance starts at the current moment and only hour and minute are replaced.
        // If that time today has already passed, it moves to tomorrow: at 18:30 with hour 7,
        // minute 0, today's 07:00 is past, so the result is tomorrow at 07:00.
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
        // The alarm is sent as raw Parcel bytes under intent.extra.alarm_raw. Reading it back
        // means Parcel.unmarshall plus the field order of Alarm.writeToParcel.
        Intent intent = new Intent("com.android.settings.schpwronoff.PWR_ON_ALERT");
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent.putExtra("intent.extra.alarm_raw", parcel.marshall());
        context.sendBroadcast(intent);
    }

    /**
     * Each boolean setting helper sends one broadcast whose action and extra key are the same
     * string.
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

    /**
     * The output mode goes as an int extra, unlike the three boolean settings above.
     */
    private void setOutputMode(int value) {
        Intent intent = new Intent(KEY_OUTPUT_ACTION);
        intent.putExtra(KEY_OUTPUT_ACTION, value);
        context.sendBroadcast(intent);
    }

    /**
     * Returns true when a running process name exactly equals packageName; a null process list
     * gives false.
     */
    private boolean isAppRunning(final String packageName) {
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
     * Calls the hidden SystemProperties.set by reflection. set is static, so the class passed as
     * receiver is ignored, and any failure is only printed.
     */
    private static void setProperty(String key, String value) {
        try {
            @SuppressLint("PrivateApi") Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method setMethod = clazz.getMethod("set", String.class, String.class);
            setMethod.invoke(clazz, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls ActivityManager.forceStopPackage by reflection. Exceptions thrown by the method itself
     * arrive wrapped in InvocationTargetException, so each of the three caught outcomes is printed
     * and the caller carries on.
     */
    private static void forceStopPackage(ActivityManager am, String packName) {
        try {
            @SuppressLint("DiscouragedPrivateApi") Method forceStopMethod = am.getClass().getMethod("forceStopPackage", String.class);
            forceStopMethod.invoke(am, packName);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each SCANRESULT broadcast it makes exactly one onScanResult or onScanError call on
     * scannerCallback.
     */
    private class ScanReceiver extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.S)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"android.intent.action.SCANRESULT".equals(action)) return;

            // Logs every extra at error level, printing NULL for null values, before any parsing.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Timber.tag(TAG).e(key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                }
            }

            String barCode = intent.getStringExtra("value");
            // From API 28 the string extra is dropped and only the bytedata bytes count; null or
            // empty bytes report an error and return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                barCode = null;
                try {
                    // ISO-8859-1 turns each byte 0–255 into the char of the same value, so the
                    // string keeps the raw bytes one for one; for example, 5 bytes give 5 chars.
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

            // Below API 28, a missing or empty value string ends here as an error.
            if (TextUtils.isEmpty(barCode)) {
                scannerCallback.onScanError(null);
            } else {
                scannerCallback.onScanResult(barCode, null);
            }
        }
    }
}
