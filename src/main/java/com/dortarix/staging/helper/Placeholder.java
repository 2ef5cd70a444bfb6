/*
 * Builds a table of substitution values taken from the device, the app build and stored
 * preferences, then fills "%key%" tokens in text with them. The constructor gathers everything
 * once: storage paths, DeviceApi values, serials, build version, a timestamp, telephony
 * identifiers when READ_PHONE_STATE is granted, CPU ABIs and three user settings. replace(String)
 * walks every key and substitutes its value, and replace(Object) forwards only strings to it. The
 * values are a snapshot taken at construction, so a new instance is needed to see later changes.
 */
package com.dortarix.staging.helper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.dortarix.staging.BuildConfig;
import com.dortarix.staging.sdk.DeviceApi;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Being a HashMap, callers can put extra keys or override collected ones before calling replace.
 */
public class Placeholder extends HashMap<String, String> {
    public Placeholder(Context context) {
        super.put("temp", context.getCacheDir().getAbsolutePath());
        super.put("sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());

        File sdCard = getExternalSdCard(context);
        // Falls back to primary external storage when no removable volume is found, so
        // "ext-sdcard" is always present.
        super.put("ext-sdcard", (sdCard == null? Environment.getExternalStorageDirectory() : sdCard).getAbsolutePath());

        // A null result from the factory aborts construction, so no instance exists without the
        // hw-* values.
        DeviceApi api = DeviceApi.Factory.create(context, null);
        if(api == null) {
            throw new RuntimeException("DeviceApi was null");
        }

        super.put("hw-model", api.getModel());
        super.put("hw-os", String.valueOf(Build.VERSION.SDK_INT));
        super.put("hw-version", api.getVersion());
        super.put("hw-sn", api.getSerial());
        // From O on, the serial comes from Build.getSerial(), which is refused without the
        // phone-state permission; "%sn%" then stays untouched. Older releases read the static field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                super.put("sn", Build.getSerial());
            } catch (SecurityException ignored) {
            }
        }
        else super.put("sn", Build.SERIAL);


        super.put("version", BuildConfig.VERSION_NAME);
        super.put("version-code", String.valueOf(BuildConfig.VERSION_CODE));
        // Milliseconds since the epoch at construction time; every later replace reuses this same
        // number.
        super.put("_t", String.valueOf(Calendar.getInstance().getTime().getTime()));

        // Without this permission none of the phone keys are added, so tokens such as "%imei%"
        // stay in the text unchanged.
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            super.put("phone-id", telephonyManager.getDeviceId());
            super.put("phone-type", getPhoneTypeName(telephonyManager.getPhoneType()));
            // From O on, "imei" and "meid" come from their own calls; before O, "imei" holds
            // getDeviceId and there is no "meid" key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                super.put("imei", telephonyManager.getImei());
                super.put("meid", telephonyManager.getMeid());
            }
            else {
                super.put("imei", telephonyManager.getDeviceId());
            }

            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            // Keys are numbered from 1 per slot: with a maximum of two, the loop adds phone-id1,
            // phone-id2, imei1 and imei2, plus meid1 and meid2 from O on.
            int simCount = subscriptionManager.getActiveSubscriptionInfoCountMax();
            for(int i = 0; i < simCount; i++) {
                super.put("phone-id" + (i+1), telephonyManager.getDeviceId(i));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    super.put("imei" + (i+1), telephonyManager.getImei(i));
                    super.put("meid" + (i+1), telephonyManager.getMeid(i));
                }
                else {
                    super.put("imei" + (i+1), telephonyManager.getDeviceId(i));
                }
            }
        }

        super.put("cpu-abi", Build.CPU_ABI);
        // Each list is comma-joined without spaces, e.g. "arm64-v8a,armeabi-v7a".
        super.put("cpu-abis", String.join(",", Build.SUPPORTED_ABIS));
        super.put("cpu-abis-32", String.join(",", Build.SUPPORTED_32_BIT_ABIS));
        super.put("cpu-abis-64", String.join(",", Build.SUPPORTED_64_BIT_ABIS));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Preference names carry a "placeholder_" prefix; a missing entry yields "", so its token
        // is replaced by nothing instead of staying.
        super.put("user-callsign", sharedPreferences.getString("placeholder_user-callsign", ""));
        super.put("user-team", sharedPreferences.getString("placeholder_user-team", ""));
        super.put("user-role", sharedPreferences.getString("placeholder_user-role", ""));
    }

    /**
     * Runs one pass per key in HashMap order, which is unspecified, so a value that itself
     * contains "%other%" is expanded only if "other" comes later. A null value substitutes "",
     * e.g. "%meid%" becomes "" when getMeid returned null. Example: "dev_%hw-os%" with hw-os "30"
     * gives "dev_30".
     */
    public String replace(final String value) {
        String newValue = value;
        for(final String key: super.keySet()) {
            String replacement = super.get(key);
            if(replacement == null) {
                replacement = "";
            }
            newValue = newValue.replace("%" + key + "%", replacement);
        }

        return newValue;
    }

    /**
     * Anything that is not a String, including null, is returned unchanged.
     */
    public Object replace(final Object value) {
        if(value instanceof String) {
            return this.replace(value.toString());
        }

        return value;
    }

    /**
     * Returns the mount point of the first removable volume among the app's external cache dirs,
     * or null when there is none. Example: "/storage/XXXX-XXXX/Android/data/pkg/cache" is cut
     * before "/Android" to give "/storage/XXXX-XXXX". Null entries, which the array can hold for
     * unavailable volumes, are skipped.
     */
    private @Nullable
    File getExternalSdCard(Context context) {
        File external = null;

        File[] dirs = context.getExternalCacheDirs();
        if(dirs == null) {
            return null;
        }
        for (final File dir: dirs) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                String mountPoint = dir.getPath().split("/Android")[0];
                external = new File(mountPoint);
                break;
            }
        }

        return external;
    }

    /**
     * Maps the TelephonyManager phone-type constants to lowercase names; any other value gives
     * "unknown".
     */
    private String getPhoneTypeName(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "cdma";
            case TelephonyManager.PHONE_TYPE_GSM:
                return "gsm";
            case TelephonyManager.PHONE_TYPE_NONE:
                return "none";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "sip";
            default:
                return "unknown";
        }
    }
}
