/*
 * Applies one device setting described by the type, key and value parameters and reports progress
 * through the caller's callback. execute first offers the request to handleSetting, which
 * recognises certain keys and applies them through platform managers, reflection on hidden APIs,
 * shell commands or device files. Only when that returns false does execute merge the value into a
 * delimited list (appendToList) or store the raw string with putString. Both of those paths use
 * getString or putString, which map the short aliases "g", "s" and "e" and the full names
 * "global", "system" and "secure" to the matching Settings table. Some special cases also report
 * back through the callback, flagging a required reboot or queueing a follow-up command right
 * after the current one.
 */
package com.dortarix.staging.data.command.subcommand;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;
import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.ReflectHelper;
import com.dortarix.staging.helper.ReflectionHelpers;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.staging.helper.apps.lockscreen.LockPatternUtils;
import com.dortarix.staging.sdk.DeviceApi;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Command subclass whose work all happens in execute; it reaches system services and the settings
 * provider through the inherited context field.
 */
public class SettingCommand extends Command {
    public SettingCommand(Builder builder) {
        super(builder);
    }

    /**
     * Tag passed to Timber for the log lines written by this class.
     */
    private final String TAG = "SettingCommand";

    /**
     * Order matters: a key claimed by handleSetting returns before the list flag is read, so
     * "list" has no effect on special keys. Otherwise the list flag chooses between merging the
     * value into a delimited string and overwriting the setting outright. A CommandException
     * thrown by handleSetting leaves execute before the 100% progress update.
     */
    @Override
    public void execute(ParameterCollection parameterCollection, int position, ProgressCallback callback) throws CommandException {
        String type = parameterCollection.getString("type");
        String key = parameterCollection.getString("key");
        String value = parameterCollection.getString("value");

        publishProgress(callback, 0, "Write setting...", "");

        // Some handled keys (zen_mode, navigation_mode) also write the setting themselves inside
        // handleSetting, so returning here does not mean nothing was stored.
        if (handleSetting(type, key, value, position, callback)) {
            publishProgress(callback, 100, "Saved setting", "Done");
            return;
        }

        if (parameterCollection.getBoolean("list")) {
            appendToList(context, type, key, value, parameterCollection.getString("delimiter"));
            publishProgress(callback, 100, "Saved to list", "Done");
            return;
        }

        // Plain overwrite. A type outside the six accepted aliases matches no case in putString,
        // so nothing is stored even though progress reports it as saved.
        putString(context.getContentResolver(), type, key, value);
        publishProgress(callback, 100, "Saved setting", "Done");
    }

    /**
     * Handle special cases where the setting is not just a key/value in the Settings providers, but
     * set through API
     *
     * @param type    Type of setting (global, system, secure, etc.)
     * @param key     The setting key/name
     * @param value   The value to set
     * @param index   Index of the current command
     * @param callback Progress callback
     * @return True if it was handled as a special case, false if not
     */
    private boolean handleSetting(String type, String key, String value, int index, ProgressCallback callback) throws CommandException {
        //WiFi
        if (("g".equals(type) || "global".equals(type)) && "wifi_on".equals(key)) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A missing WifiManager returns false, so execute falls back to writing wifi_on into
            // the settings table instead of toggling the radio.
            if (wifiManager == null) return false;
            // Only "1" enables; any other value, including null, disables. A false return from
            // setWifiEnabled becomes a CommandException.
            if (!wifiManager.setWifiEnabled("1".equals(value)))
                throw new CommandException("Failed to switch Wifi");

            return true;
        }

        //Bluetooth
        if (("g".equals(type) || "global".equals(type)) && "bluetooth_on".equals(key)) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without a Bluetooth adapter the key falls back to a plain settings write. With an
            // adapter, the branch reports the key as handled as soon as enable or disable has been
            // called.
            if (btAdapter == null) return false;
            if ("1".equals(value)) {
                btAdapter.enable();
            } else {
                btAdapter.disable();
            }

            return true;
        }

        //NFC
        if (("g".equals(type) || "global".equals(type)) && "nfc_on".equals(key)) {
            boolean enable = "1".equals(value);
            String command = enable ? "svc nfc enable" : "svc nfc disable";
            // On API level 23 exactly, the svc command is replaced by a raw binder "service call"
            // to the nfc service, with one transaction number for enabling and another for
            // disabling.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                command = enable ? "service call nfc 9" : "service call nfc 8";
            }

            // runCommandExit returns the process exit code; any non-zero code is treated as
            // failure.
            if (ShellHelper.runCommandExit(command) != 0)
                throw new CommandException("Failed to run NFC svc command");

            return true;
        }

        //MobileData
        if (("g".equals(type) || "global".equals(type)) && "mobile_data_on".equals(key)) {
            boolean enable = "1".equals(value);
            String command = enable ? "svc data enable" : "svc data disable";
            // Same exit-code rule as NFC; "1" enables mobile data and every other value disables
            // it.
            if (ShellHelper.runCommandExit(command) != 0)
                throw new CommandException("Failed to run data svc command");
            return true;
        }

        //RingtoneVolume
        if (("g".equals(type) || "global".equals(type)) && "volume_sound_ringer".equals(key)) {
            // The value is a percentage of the stream's maximum, converted in setStreamVolume.
            setStreamVolume(AudioManager.STREAM_RING, value);
            return true;
        }

        //MediaVolume
        if (("g".equals(type) || "global".equals(type)) && "volume_sound_media".equals(key)) {
            setStreamVolume(AudioManager.STREAM_MUSIC, value);
            return true;
        }

        //AlarmVolume
        if (("g".equals(type) || "global".equals(type)) && "volume_sound_alarm".equals(key)) {
            setStreamVolume(AudioManager.STREAM_ALARM, value);
            return true;
        }


        //ScheduleStartup
        if (("g".equals(type) || "global".equals(type)) && "auto_schedule_startup".equals(key)) {
            // A null callback is passed because only the power-alarm call is needed; if no
            // DeviceApi is available the key falls back to a plain settings write.
            DeviceApi deviceApi = DeviceApi.Factory.create(context, null);
            if (deviceApi == null) return false;

            try {
                // "0" clears the startup alarm. Any other value must be "H:M": for example, "7:30"
                // passes 7 and 30 as the last two arguments. A missing colon, a non-numeric part
                // or a null value raises an exception that the catch turns into a
                // CommandException.
                if ("0".equals(value)) {
                    deviceApi.setPowerAlarm(context, DeviceApi.PowerAlarmType.STARTUP, false, 0, 0);
                } else {
                    String[] strings = value.split(":");
                    deviceApi.setPowerAlarm(context, DeviceApi.PowerAlarmType.STARTUP, true, Integer.valueOf(strings[0]), Integer.valueOf(strings[1]));
                }
            } catch (Exception e) {
                throw new CommandException("Error setting schedule startup");
            }
            return true;
        }


        //ScheduleShutdown
        if (("g".equals(type) || "global".equals(type)) && "auto_schedule_shutdown".equals(key)) {
            DeviceApi deviceApi = DeviceApi.Factory.create(context, null);
            if (deviceApi == null) return false;

            try {
                // Same "0" or "H:M" rule as the startup branch; here the original exception is
                // kept as the cause of the CommandException.
                if ("0".equals(value)) {
                    deviceApi.setPowerAlarm(context, DeviceApi.PowerAlarmType.SHUTDOWN, false, 0, 0);
                } else {
                    String[] strings = value.split(":");
                    deviceApi.setPowerAlarm(context, DeviceApi.PowerAlarmType.SHUTDOWN, true, Integer.valueOf(strings[0]), Integer.valueOf(strings[1]));
                }
            } catch (Exception e) {
                throw new CommandException("Error setting schedule shutdown", e);
            }

            return true;
        }

        //TimeZone
        if (("g".equals(type) || "global".equals(type)) && "time_zone".equals(key)) {
            // The value must be one of the IDs known to java.util.TimeZone, such as "UTC"; null is
            // rejected before the lookup.
            if (value == null || !Arrays.asList(TimeZone.getAvailableIDs()).contains(value)) {
                throw new CommandException("Invalid time zone " + value);
            }
            // The zone is stored as a persistent system property through the shell, and the
            // require_reboot result flag tells the caller that a reboot is expected.
            ShellHelper.runCommand("setprop persist.sys.timezone " + value);
            callback.addResultFlag("require_reboot");
            return true;
        }


        //WiFiAccessPoint State
        if (("s".equals(type) || "system".equals(type)) && "wifi_ap_on".equals(key)) {
            if ("1".equals(value)) {
                // A capacity-one queue hands the tethering result from the callback back to this
                // command; whichever of the two callbacks fires first supplies the value.
                BlockingQueue<Boolean> queue = new LinkedBlockingQueue<>(1);
                ReflectHelper.WifiApManager.startTethering(context, new ReflectHelper.WifiApManager.MyOnStartTetheringCallback() {
                    @Override
                    public void onTetheringStarted() {
                        try {
                            queue.put(true);
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTetheringFailed() {
                        try {
                            queue.put(false);
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

                //Block until the tethering callback reports a result
                try {
                    // take() waits, with no timeout, until a callback puts a result. A false
                    // result becomes a CommandException, and an interrupt while waiting is wrapped
                    // with the InterruptedException as cause.
                    boolean wifiApStarted = queue.take();
                    Timber.tag(TAG).i("handleSetting: startTethering returned %s", wifiApStarted);
                    if (!wifiApStarted) {
                        throw new CommandException("Failed to start tethering");
                    }
                } catch (InterruptedException e) {
                    throw new CommandException("Interrupted while starting tethering", e);
                }
            } else {
                // Any value other than "1" stops tethering, and no result is awaited.
                ReflectHelper.WifiApManager.stopTethering(context);
            }
            return true;
        }

        //WifiAccessPoint SSID
        if (("s".equals(type) || "system".equals(type)) && "wifi_ap_name".equals(key)) {
            ReflectHelper.WifiApManager.setApName(context, value);
            return true;
        }

        //WifiAccessPoint Passkey
        if (("s".equals(type) || "system".equals(type)) && "wifi_ap_passkey".equals(key)) {
            ReflectHelper.WifiApManager.setApPasskey(context, value);
            return true;
        }

        //WifiAccessPoint Security
        if (("s".equals(type) || "system".equals(type)) && "wifi_ap_security".equals(key)) {
            // The security type must be an integer; parseInt throws an unchecked
            // NumberFormatException for anything else.
            ReflectHelper.WifiApManager.setApSecurity(context, Integer.parseInt(value));
            return true;
        }

        //Scanner
        if (("g".equals(type) || "global".equals(type)) && "scanner_on".equals(key)) {
            // Scan results and errors are ignored because only the scanner power state is changed
            // here.
            DeviceApi scanner = DeviceApi.Factory.create(context, new DeviceApi.ScannerCallback() {
                @Override
                public void onScanResult(String data, String dataType) {

                }

                @Override
                public void onScanError(String message) {

                }
            });

            // Unlike the power-alarm branches, a missing scanner still counts as handled, so
            // scanner_on is not written to the settings table.
            if (scanner == null) {
                return true;
            }
            scanner.setPower("1".equals(value));
            return true;
        }

        //Screen Scale
        if (("s".equals(type) || "system".equals(type)) && "screen_scale".equals(key)) {
            // The value is a scale factor applied to the panel's built-in density read from
            // ro.sf.lcd_density (default "0"). For example, a density of 320 with "1.25" gives
            // ceil(400.0) = 400 and runs "wm density 400".
            String current = Helper.getPropValue("ro.sf.lcd_density", "0");
            float density = Float.parseFloat(value);
            String newDensity = String.valueOf((int) Math.ceil(Integer.parseInt(current) * density));
            int returnValue = ShellHelper.runCommandExit("wm density " + newDensity);

            if (returnValue == 0) {
                return true;
            } else {
                throw new CommandException("Error setting density to " + newDensity + " for " + value);
            }
        }


        //Screen density
        if (("s".equals(type) || "system".equals(type)) && "screen_density".equals(key)) {
            String densityArg;
            // "reset" is passed through so wm restores the default density. Any other value is
            // trimmed, parsed and re-serialised, so only a plain integer reaches the shell. Null
            // or non-numeric input becomes a CommandException.
            if ("reset".equals(value)) {
                densityArg = "reset";
            } else {
                try {
                    densityArg = String.valueOf(Integer.parseInt(value.trim()));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new CommandException("Error setting density to " + value);
                }
            }
            int returnValue = ShellHelper.runCommandExit("wm density " + densityArg);

            if (returnValue == 0) {
                return true;
            } else {
                throw new CommandException("Error setting density to " + value);
            }
        }

        //Screen smallest width
        if (("s".equals(type) || "system".equals(type)) && "screen_smallest_width".equals(key)) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // A non-numeric value throws NumberFormatException here, before any density is
            // computed.
            int targetDp = Integer.parseInt(value);

            //Min smallest width is 320dp
            targetDp = Math.max(targetDp, 320);

            // Smallest width in dp is shortSidePx * 160 / density, so the density is solved from
            // the target. With 1080x1920 pixels and 400 dp: 1080 * 160 / 400 = 432. Integer
            // division truncates, and the result is raised to at least DENSITY_LOW (120) before it
            // is passed to wm.
            int newDensity = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * DisplayMetrics.DENSITY_DEFAULT / targetDp;

            int returnValue = ShellHelper.runCommandExit("wm density " + Math.max(newDensity, DisplayMetrics.DENSITY_LOW));
            if (returnValue == 0) {
                return true;
            } else {
                throw new CommandException("Error setting density to " + newDensity + " for " + value);
            }
        }

        //USB Mode
        if (("s".equals(type) || "system".equals(type)) && "usb_mode".equals(key)) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            try {
                // The value string is first converted by usbFunctionsFromString into a function
                // bitmask, which is then applied with setScreenUnlockedFunctions. Any
                // RuntimeException from either reflective call, such as a missing method, switches
                // to the older setCurrentFunction(String, boolean) path.
                final long functions = (long) ReflectionHelpers.callInstanceMethod(usbManager, "usbFunctionsFromString",
                        ReflectionHelpers.ClassParameter.from(String.class, value));
                ReflectionHelpers.callInstanceMethod(usbManager, "setScreenUnlockedFunctions",
                        ReflectionHelpers.ClassParameter.from(long.class, functions));
            } catch (RuntimeException e) {
                //Fall back to the older API
                try {
                    ReflectionHelpers.callInstanceMethod(usbManager, "setCurrentFunction",
                            ReflectionHelpers.ClassParameter.from(String.class, value),
                            ReflectionHelpers.ClassParameter.from(boolean.class, true));
                } catch (RuntimeException e2) {
                    // Only when both the newer and the older reflective calls fail is the command
                    // reported as unsupported.
                    throw new CommandException("Failed to set USB mode. Not supported on this Android version");
                }
            }
            return true;
        }

        //Location
        if (("e".equals(type) || "secure".equals(type)) && "location_providers_allowed".equals(key)) {
            // Each comma-separated provider is enabled; providers absent from the list are left
            // untouched, so this branch cannot turn a provider off.
            String[] providers = value.split(",");
            for (String provider : providers) {
                Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), provider, true);
            }
            return true;
        }

        //Do not disturb
        if (("g".equals(type) || "global".equals(type)) && "zen_mode".equals(key)) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Any value other than the two cases is rejected before anything is written. After the
            // filter is applied, the value is also stored in the zen_mode setting.
            switch (value) {
                case "0":
                    //0:  all notifications allowed
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                    break;
                case "1":
                    //1:  silence all
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                    break;
                default:
                    throw new CommandException("Unsupported value for " + key + ". Must be 0 or 1 - was " + value);
            }

            putString(context.getContentResolver(), type, key, value);
            return true;
        }

        //Glove Mode
        if (("g".equals(type) || "global".equals(type)) && "glove_mode".equals(key)) {
            // Each branch matches one exact Build.MODEL string. On a model not listed nothing is
            // changed, yet the key still counts as handled and is not written to settings.
            if ("ALGIZ_RT8".equals(Build.MODEL)) {
                // The property name is a model-specific prefix followed by the current value of
                // persist.sys.glove.name, or "config" when it is unset. setProp passes the value
                // to setprop without a shell.
                String propName = "sys.lovdream.glove." + SystemProperties.get(context, "persist.sys.glove.name", "config");
                setProp(propName, value);
            } else if ("NAUTIZ_X6P".equals(Build.MODEL)) {
                String propName = "sys.mmi.glove." + SystemProperties.get(context, "persist.sys.glove.name", "config");
                setProp(propName, value);
                // This model also mirrors the state into the global glove_mode setting as 1 or 0.
                Settings.Global.putInt(context.getContentResolver(), "glove_mode", "1".equals(value) ? 1 : 0);
            } else if ("NAUTIZ_X6".equals(Build.MODEL)) {
                try {
                    String lovdreamDeviceService = "lovd_device";
                    // Fetches a vendor binder service by name through the hidden
                    // ServiceManager.getService via reflection, then asks that service to write
                    // "1" or "0" into a touchscreen node under /proc. Any exception becomes a
                    // CommandException carrying its message.
                    IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", new Class[]{String.class}).invoke(null, new Object[]{lovdreamDeviceService});
                    com.lovdream.ILovdreamDevice.Stub.asInterface(binder).writeToFile("/proc/class/ms-touchscreen-msg20xx/device/glove_mode", "1".equals(value) ? "1" : "0");
                } catch (Exception e) {
                    throw new CommandException("Failed to set glove mode. " + e.getMessage());
                }
            } else if ("Nautiz X81".equals(Build.MODEL)) {
                try {
                    boolean enabled = "1".equals(value);
                    // The glove state goes both to a persistent vendor property and to the touch
                    // driver's sysfs node, where this branch writes "1" for on and "0" for off.
                    ShellHelper.runCommand("setprop persist.vendor.am_touch_glove_mode " + (enabled ? "1" : "0"));
                    BufferedWriter writer = new BufferedWriter(new FileWriter("/sys/class/touch/glove/tpd_glove_mode"));
                    writer.write(enabled ? "1" : "0");
                    writer.close();

                    //Reset rain mode if it's on
                    if (enabled) {
                        // Turning glove mode on clears the rain-mode property, since both modes
                        // are driven through the same sysfs node.
                        ShellHelper.runCommand("setprop persist.vendor.am_touch_rain_mode 0");
                    }
                } catch (Exception e) {
                    throw new CommandException("Failed to set glove mode. " + e.getMessage());
                }
            }
            return true;
        }

        //Rain Mode (only for X81)
        if (("g".equals(type) || "global".equals(type)) && "rain_mode".equals(key) && "Nautiz X81".equals(Build.MODEL)) {
            try {
                // Rain mode is only claimed on one model, because the Build.MODEL check is part of
                // the condition; on other models rain_mode falls through to a plain settings
                // write. It writes "2" for on and "0" for off to the glove node, and enabling it
                // also sets the glove-mode property to 1.
                boolean enabled = "1".equals(value);
                ShellHelper.runCommand("setprop persist.vendor.am_touch_rain_mode " + (enabled ? "1" : "0"));
                BufferedWriter writer = new BufferedWriter(new FileWriter("/sys/class/touch/glove/tpd_glove_mode"));
                writer.write(enabled ? "2" : "0");
                writer.close();

                //Set glove mode if rain mode is on
                if (enabled) {
                    ShellHelper.runCommand("setprop persist.vendor.am_touch_glove_mode 1");
                }
            } catch (Exception e) {
                throw new CommandException("Failed to set glove mode. " + e.getMessage());
            }
            return true;
        }

        //OTG Host
        if (("g".equals(type) || "global".equals(type)) && "otg_host".equals(key)) {
            // OTG host is only changed on two exact models; any other model does nothing but still
            // counts as handled.
            if ("ALGIZ_RT10".equals(Build.MODEL)) {
                // On this model the ro.product.otg property must be "1", otherwise the command
                // fails before touching the hub node.
                if (!"1".equals(SystemProperties.get(context, "ro.product.otg", "0")))
                    throw new CommandException("Failed to set OTG Host mode. Not supported on this version of the Algiz RT10");
                try {
                    // Writes "1" or "0" to the hub-enable node, then mirrors the same string into
                    // the global otg_state setting. Any exception along the way becomes a
                    // CommandException.
                    FileOutputStream fos = new FileOutputStream("/sys/class/bj_dev/func/hub_en");
                    String state = "1".equals(value) ? "1" : "0";
                    fos.write(state.getBytes());
                    fos.close();
                    Settings.Global.putString(context.getContentResolver(), "otg_state", state);
                } catch (Exception e) {
                    throw new CommandException("Failed to set OTG Host mode. " + e.getMessage());
                }
            } else if ("Nautiz X2".equals(Build.MODEL)) {
                // On API level 33 and above this model takes no action, though the key is still
                // reported as handled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    try {
                        BufferedWriter writer = new  BufferedWriter(new FileWriter("/sys/devices/platform/otg_iddig/otg_mode"));
                        String state = "1".equals(value) ? "1" : "0";
                        writer.write(state);
                        writer.close();
                    } catch (Exception e) {
                        throw new CommandException("Failed to set OTG Host mode. " + e.getMessage());
                    }
                }
            }
            return true;
        }

        //Power save mode
        if (("g".equals(type) || "global".equals(type)) && "power_save_mode".equals(key)) {
            try {
                // setPowerSaveModeEnabled is looked up by reflection on PowerManager and invoked
                // on the power service. A false return becomes a CommandException, and reflection
                // failures are wrapped with their message.
                Method setPowerSaveModeEnabled = (PowerManager.class.getMethod("setPowerSaveModeEnabled", boolean.class));
                //Returns true on success...
                boolean success = (boolean) setPowerSaveModeEnabled.invoke(context.getSystemService(Context.POWER_SERVICE), "1".equals(value));
                Timber.tag(TAG).d("setPowerSaveModeEnabled(%s) returned %s", value, success);
                if (!success) {
                    throw new CommandException("Failed to set PowerSaveMode. Mode can't be changed while device is charging!");
                }
            } catch (NoSuchMethodException|SecurityException|IllegalAccessException|InvocationTargetException e) {
                throw new CommandException("Failed to set PowerSaveMode. " + e.getMessage());
            }
            return true;
        }

        //Owner info
        if (("s".equals(type) || "system".equals(type)) && "owner_info".equals(key)) {
            try {
                // Owner info is stored through the LockPatternUtils helper; any exception it
                // throws becomes a CommandException.
                LockPatternUtils lockPatternUtils = new LockPatternUtils(context);
                lockPatternUtils.setOwnerInfo(value);
            } catch (Exception e) {
                throw new CommandException("Failed to set OwnerInfo. " + e.getMessage());
            }
            return true;
        }

        //NotificationListener
        if (("e".equals(type) || "secure".equals(type)) && "enabled_notification_listeners".equals(key)) {
            // The value is a flattened component name ("package/class") for
            // ComponentName.unflattenFromString. API 31 and up call the hidden setter with two
            // trailing booleans, and API 28 to 30 with one. Below API 28 neither branch runs, so
            // the method ends at return false and execute writes the setting directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // getService is a hidden static method on NotificationManager that returns the
                    // service object the grant is made on. The user id comes from
                    // LockPatternUtils.getCurrentUser.
                    Object notificationService = ReflectionHelpers.callStaticMethod(NotificationManager.class, "getService");
                    ReflectionHelpers.callInstanceMethod(notificationService, "setNotificationListenerAccessGrantedForUser",
                            ReflectionHelpers.ClassParameter.from(ComponentName.class, ComponentName.unflattenFromString(value)), ReflectionHelpers.ClassParameter.from(int.class, LockPatternUtils.getCurrentUser()),
                            ReflectionHelpers.ClassParameter.from(boolean.class, true), ReflectionHelpers.ClassParameter.from(boolean.class, true));
                    return true;
                } catch (Exception e) {
                    throw new CommandException("Failed to set grant NotificationListener. " + e.getMessage());
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(NotificationManager.class, "getService"), "setNotificationListenerAccessGrantedForUser",
                            ReflectionHelpers.ClassParameter.from(ComponentName.class, ComponentName.unflattenFromString(value)),
                            ReflectionHelpers.ClassParameter.from(int.class, LockPatternUtils.getCurrentUser()),
                            ReflectionHelpers.ClassParameter.from(boolean.class, true));
                    return true;
                } catch (Exception e) {
                    throw new CommandException("Failed to set grant NotificationListener. " + e.getMessage());
                }
            }
        }

        //System clock
        if (("s".equals(type) || "system".equals(type)) && "systemclock".equals(key)) {
            try {
                // The pattern uses hyphens between hour, minute and second. The value is parsed in
                // the device's default time zone before setTime receives epoch milliseconds. A
                // parse failure, a null value or a refused clock change all become a
                // CommandException.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss", Locale.US);
                Date date = format.parse(value);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.setTime(date.getTime());
            } catch (Exception e) {
                throw new CommandException("Failed to set system-clock. " + e.getMessage());
            }

            return true;
        }

        //Navigation bar mode
        if (("e".equals(type) || "secure".equals(type)) && "navigation_mode".equals(key)) {
            try {
                // The navigation bar is switched by enabling one overlay package exclusively: "0"
                // maps to the three-button overlay and "2" to the gestural one. The overlay change
                // is built from JSON by CommandFactory as a separate command rather than run here.
                CommandFactory factory = new CommandFactory(context);
                ArrayList<Command> commands = new ArrayList<>();
                if ("0".equals(value)) {
                    JSONObject json = new JSONObject();
                    json.put("cmd", "overlay");
                    json.put("mode", "exclusive");
                    json.put("package", "com.android.internal.systemui.navbar.threebutton");
                    commands.add(factory.createCommand(json));
                } else if ("2".equals(value)) {
                    JSONObject json = new JSONObject();
                    json.put("cmd", "overlay");
                    json.put("mode", "exclusive");
                    json.put("package", "com.android.internal.systemui.navbar.gestural");
                    commands.add(factory.createCommand(json));
                } else {
                    // This CommandException is not caught by the catch below, so an unsupported
                    // value fails the command.
                    throw new CommandException("Unsupported value " + value + " for navigation_mode");
                }

                //Set it ourselves
                putString(context.getContentResolver(), type, key, value);

                //Run the overlay command right after this one
                callback.insertCommands(index + 1, commands);

                // A JSONException or CommandNotFoundException is swallowed before the setting is
                // written or any command is queued. The branch then falls through, and execute
                // stores navigation_mode as a plain setting.
                return true;
            } catch (JSONException | CommandNotFoundException ignored) {
            }
        }

        //Allowed network types per SDK level, format "sdk:types;sdk:types"
        if (("g".equals(type) || "global".equals(type)) && "allowed_network_types".equals(key)) {
            // Parses "sdk:types" pairs separated by ";" into a map: for example, "33:8;34:12"
            // gives {33=8, 34=12}. Entries without exactly one colon, or with non-numeric parts,
            // are skipped silently.
            Map<Integer, Integer> mapping = new HashMap<>();
            for (String part : value.split(";")) {
                try {
                    String[] parts = part.trim().split(":");
                    if (parts.length == 2) {
                        mapping.put(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                    }
                } catch (Exception ignore) {
                }
            }

            // Only the entry for the running SDK level is applied, and only on API 33 or later;
            // with "33:8;34:12", an API 34 device gets allowed types 12 for the user reason. When
            // nothing applies, the key is still handled and not written to settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mapping.containsKey(Build.VERSION.SDK_INT)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.setAllowedNetworkTypesForReason(TelephonyManager.ALLOWED_NETWORK_TYPES_REASON_USER, mapping.get(Build.VERSION.SDK_INT));
            }

            return true;
        }

        // Tells execute that no special case matched, so the value is stored through the list
        // merge or putString.
        return false;
    }

    /**
     * Runs setprop with name and value as separate arguments, so no shell reads the value.
     */
    private static void setProp(String name, String value) throws CommandException {
        try {
            // setprop receives name and value as separate arguments, and stderr is merged into
            // stdout. waitFor blocks until the process exits, so the caller continues only after
            // setprop has finished.
            new ProcessBuilder("setprop", name, value).redirectErrorStream(true).start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new CommandException("Failed to set glove mode. " + e.getMessage());
        }
    }

    /**
     * Converts a 0-100 percentage into the stream's own volume scale. Non-numeric input and a
     * missing AudioManager both become a CommandException.
     */
    private void setStreamVolume(int stream, String strValue) throws CommandException {
        int value;
        try {
            value = Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            throw new CommandException("Invalid numeric value " + strValue);
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            throw new CommandException("Error accessing audio control");
        }

        //Convert value to the correct volume level
        int maxValue = audioManager.getStreamMaxVolume(stream);
        // Takes the floor of max * percent / 100: with a maximum of 15 and value "50", 15 * 0.5 =
        // 7.5 floors to 7. The 0 flags argument below sets the volume without showing UI or
        // playing a sound.
        int mediaVolume = (int) Math.floor(maxValue * (value / 100f));

        Timber.tag(TAG).d("setStreamVolume: set " + stream + " to " + mediaVolume + " (value: " + value + ", max: " + maxValue + ")");
        audioManager.setStreamVolume(stream, mediaVolume, 0);
    }

    /**
     * Reads the setting from the table named by type. A type outside the six aliases leaves the
     * result null, which appendToList treats as an empty list.
     */
    private String getString(ContentResolver resolver, String type, String key) {
        String value = null;
        switch (type) {
            case "global":
            case "g":
                value = Settings.Global.getString(resolver, key);
                break;
            case "system":
            case "s":
                value = Settings.System.getString(resolver, key);
                break;
            case "secure":
            case "e":
                value = Settings.Secure.getString(resolver, key);
                break;

        }
        return value;
    }

    /**
     * Writes to the table named by type; an unrecognised type matches no case and writes nothing.
     */
    private void putString(ContentResolver resolver, String type, String key, String value) {
        // The literal string "null" is turned into a real null, so a caller can store a null value
        // rather than the word.
        if ("null".equals(value)) value = null;
        switch (type) {
            case "global":
            case "g":
                Timber.tag(TAG).d("Global.putString: " + key + "=" + value);
                Settings.Global.putString(resolver, key, value);
                break;
            case "system":
            case "s":
                Timber.tag(TAG).d("System.putString: " + key + "=" + value);
                Settings.System.putString(resolver, key, value);
                break;
            case "secure":
            case "e":
                Timber.tag(TAG).d("Secure.putString: " + key + "=" + value);
                Settings.Secure.putString(resolver, key, value);
                break;

        }
    }

    /**
     * Adds value to the front of a delimited list setting unless it is already present. With
     * current "a,b" and delimiter ",", value "c" produces "c,a,b", while value "b" leaves "a,b"
     * unchanged. An unset, empty or "null" current value starts from an empty list, so "c" alone
     * is written.
     */
    private void appendToList(Context context, String type, String key, String value, String delimiter) {
        String currentValue = getString(context.getContentResolver(), type, key);
        if (currentValue == null || TextUtils.isEmpty(currentValue) || "null".equals(currentValue)) {
            currentValue = "";
        }

        // The empty check avoids splitting "" into one empty element. String.split interprets the
        // delimiter as a regular expression.
        String[] splitValuesArray = currentValue.equals("") ? new String[0] : currentValue.split(delimiter);
        List<String> splitValues = new ArrayList<>(Arrays.asList(splitValuesArray));

        if (!splitValues.contains(value)) {
            splitValues.add(0, value);
        }

        // The list is rejoined with the same delimiter and stored through putString, so the same
        // type aliases apply as for a plain write.
        String newValue = TextUtils.join(delimiter, splitValues);

        putString(context.getContentResolver(), type, key, newValue);
    }
}
