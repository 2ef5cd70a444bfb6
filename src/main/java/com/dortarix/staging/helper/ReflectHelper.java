/*
 * Wraps Java reflection for creating objects, reading and writing fields, and calling methods by
 * name, and uses it to reach hidden Android framework calls. WifiApManager drives the Wi-Fi
 * hotspot: turning it on or off, checking, starting and stopping tethering through a generated
 * proxy for the framework's tethering callback, and changing the hotspot name, passphrase and
 * security type by reading the current configuration, editing it and applying it back. The nested
 * PackageManager forwards a package removal to the hidden deletePackage method. The hotspot
 * methods catch reflection errors instead of throwing, so callers see failure only as false, a
 * missing callback or no change.
 */
package com.dortarix.staging.helper;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.net.ConnectivityManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Build;
import android.os.Handler;

import com.android.dx.stock.ProxyBuilder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import timber.log.Timber;

public class ReflectHelper {
    /**
     * Uses the public no-argument constructor; getConstructor finds public constructors only.
     */
    public static Object newInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        return newInstance(className, new Class<?>[] { }, new Object[] {});
    }

    /**
     * Parameter types must match the constructor's declared types exactly; an exception thrown by
     * the constructor itself arrives wrapped in InvocationTargetException.
     */
    public static Object newInstance(String className, Class<?>[] parameterTypes, Object[] arguments) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException {
        Class<?> clazz = Class.forName(className);
        Constructor<?> constructor = clazz.getConstructor(parameterTypes);

        return constructor.newInstance(arguments);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the class is not an enum or has no
     * constant with that exact name.
     */
    public static Object getEnumValue(String className, String fieldName) throws ClassNotFoundException {
        Class<?> clazz = Class.forName(className);
        return Enum.valueOf ((Class<Enum>)clazz, fieldName);
    }

    /**
     * getDeclaredField searches only the object's runtime class, not its superclasses;
     * setAccessible lets private fields be written too.
     */
    public static void setField(Object object, String fieldName, Object value) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException {
        Field field = object.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(object, value);
    }

    /**
     * Looks only in the runtime class, and without setAccessible a private field raises
     * IllegalAccessException. Primitive values come back boxed, so pass Integer.class rather than
     * int.class; any mismatch throws ClassCastException.
     */
    public static <T> T getField(Object object, String fieldName, Class<T> returnType) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException {
        Field field = object.getClass().getDeclaredField(fieldName);
        return returnType.cast(field.get(object));
    }

    /**
     * Parameter types are fully qualified class names resolved with Class.forName, so primitive
     * names such as "int" cannot be given. The method must be declared on the runtime class
     * itself, and its return value is discarded.
     */
    public static void callMethod(Object object, String methodName, String[] parameterTypes, Object[] arguments) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        Class<?>[] parameterClasses = new Class<?>[parameterTypes.length];

        for(int i = 0; i < parameterTypes.length; i++) {
            parameterClasses[i] = Class.forName(parameterTypes[i]);
        }

        Method method = object.getClass().getDeclaredMethod(methodName, parameterClasses);
        method.invoke(object, arguments);
    }

    public static class WifiApManager {

        /**
         * Returns the hidden method's result, or false when it is absent or throws; the error is
         * logged and station Wi-Fi gets back the state it had.
         */
        public static boolean setWifiApEnabled(final Context context, boolean enable) {
            // Taken from the application context, so the manager is not bound to the caller's
            // lifetime.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Saved so the previous station Wi-Fi state can be restored if enabling the hotspot
            // fails.
            boolean wifiEnabled = wifiManager.isWifiEnabled();

            try {
                if (enable) {
                    // Station Wi-Fi is switched off before the hotspot is enabled; disabling the
                    // hotspot does not switch it back on.
                    wifiManager.setWifiEnabled(false);
                }

                Method wifiControlMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                // Passes null as the configuration argument.
                return (boolean) wifiControlMethod.invoke(wifiManager, null, enable);
            } catch (Exception e) {
                Timber.tag("WifiApManager").e(e, "Error in setWifiApEnabled");
                if (enable) {
                    wifiManager.setWifiEnabled(wifiEnabled);
                }
                return false;
            }
        }

        /**
         * True only when the hidden getTetheredIfaces returns at least one interface name,
         * whatever kind of tethering it belongs to; any error, including a null array, is logged
         * and yields false.
         */
        public static boolean isTetherActive(Context context) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                Method method = connectivityManager.getClass().getDeclaredMethod("getTetheredIfaces");

                if(method != null) {
                    String[] interfaces = (String[]) method.invoke(connectivityManager);
                    Timber.tag("WifiApManager").d("getTetheredIfaces invoked");
                    Timber.tag("WifiApManager").d(Arrays.toString(interfaces));

                    if (interfaces.length > 0) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Timber.tag("WifiApManager").e(e, "Error in getTetheredIfaces");
            }

            return false;
        }

        /**
         * When tethering is already active the callback fires at once on the calling thread.
         * Otherwise a runtime subclass of the hidden callback class is generated by ProxyBuilder,
         * with its dex cached in the code cache dir, and handed to the hidden startTethering so
         * the framework can report back later.
         */
        public static void startTethering(Context context, final MyOnStartTetheringCallback myCallback) {
            if(isTetherActive(context)) {
                Timber.tag("WifiApManager").d("Tether already active, returning");
                myCallback.onTetheringStarted();
                return;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            File codeCache = context.getCodeCacheDir();

            Object callbackProxy;
            try {
                callbackProxy = ProxyBuilder.forClass(getOnStartTetheringCallbackClass())
                        .dexCache(codeCache).handler(new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                // Framework callbacks are matched by method name and forwarded to
                                // the caller's callback.
                                switch (method.getName()) {
                                    case "onTetheringFailed":
                                        myCallback.onTetheringFailed();
                                        break;
                                    case "onTetheringStarted":
                                        myCallback.onTetheringStarted();
                                        break;
                                    default:
                                        // pass other methods on to the superclass implementation
                                        ProxyBuilder.callSuper(proxy, method, args);
                                }
                                // Returning null suits the void callbacks; methods passed to the
                                // superclass also return null here.
                                return null;
                            }
                        }).build();
            } catch (Exception e) {
                // If the proxy cannot be built, for example because the callback class was not
                // found, the caller's callback is never invoked.
                Timber.tag("WifiApManager").e("Error in enableTethering ProxyBuilder");
                e.printStackTrace();
                return;
            }

            try {
                Method method = connectivityManager.getClass().getDeclaredMethod("startTethering", int.class, boolean.class, getOnStartTetheringCallbackClass(), Handler.class);

                if (method != null) {
                    // Asks for Wi-Fi tethering with false for the boolean argument and a null
                    // Handler; a failure here is only logged and the caller's callback is not
                    // told.
                    method.invoke(connectivityManager, ConnectivityManager.TETHERING_WIFI, false, callbackProxy, null);
                    Timber.tag("WifiApManager").d("startTethering invoked");
                }
            } catch (Exception e) {
                Timber.tag("WifiApManager").e(e, "Error in enableTethering");
            }
        }

        /**
         * Calls the hidden stopTethering for Wi-Fi whether or not tethering is active; errors are
         * only logged.
         */
        public static void stopTethering(Context context) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                Method method = connectivityManager.getClass().getDeclaredMethod("stopTethering", int.class);

                if (method != null) {
                    method.invoke(connectivityManager, ConnectivityManager.TETHERING_WIFI);
                    Timber.tag("WifiApManager").d("stopTethering invoked");
                }
            } catch (Exception e) {
                Timber.tag("WifiApManager").e(e, "stopTethering error");
            }
        }

        /**
         * Implemented by callers of startTethering; the generated proxy routes both framework
         * results here.
         */
        public abstract static class MyOnStartTetheringCallback {
            /**
             * Called when tethering has been successfully started.
             */
            public abstract void onTetheringStarted();
            /**
             * Called when starting tethering failed.
             */
            public abstract void onTetheringFailed();
        }

        /**
         * Returns null when the hidden class is absent, so the ProxyBuilder step fails inside its
         * try and startTethering returns after logging.
         */
        private static Class getOnStartTetheringCallbackClass() {
            try {
                return Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
            } catch (ClassNotFoundException e) {
                Timber.tag("WifiApManager").e(e, "OnStartTetheringCallbackClass error");
                return null;
            }
        }

        /**
         * From R on, the SSID is written into the private mSsid field (mWifiSsid from T on) of the
         * current SoftApConfiguration, and the whole object is applied back. Earlier releases set
         * WifiConfiguration.SSID. All errors are dropped silently.
         */
        public static void setApName(Context context, String apName) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11 (SDK_INT = 30) and later use SoftApConfiguration
                    Method getConfigMethod = wifiManager.getClass().getMethod("getSoftApConfiguration");
                    SoftApConfiguration softApConfig = (SoftApConfiguration) getConfigMethod.invoke(wifiManager);

                    // From Android 13 (T) the SSID is kept as a WifiSsid in mWifiSsid
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The name is encoded as UTF-8 bytes, so "Lab" becomes a three-byte SSID.
                        setField(softApConfig, "mWifiSsid", WifiSsid.fromBytes(apName.getBytes(StandardCharsets.UTF_8)));
                    } else {
                        setField(softApConfig, "mSsid", apName);
                    }

                    Method setConfigMethod = wifiManager.getClass().getMethod("setSoftApConfiguration", SoftApConfiguration.class);
                    setConfigMethod.invoke(wifiManager, softApConfig);
                    return;
                }
                // older versions use WifiConfiguration
                Method getWifiApConfigurationMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
                WifiConfiguration config = (WifiConfiguration)getWifiApConfigurationMethod.invoke(wifiManager);

                config.SSID = apName;

                Method setWifiApConfigurationMethod = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                setWifiApConfigurationMethod.invoke(wifiManager, config);
            } catch (Exception e) {
            }
        }

        /**
         * From R on, writes the private mPassphrase field of the current SoftApConfiguration and
         * applies the whole object back; earlier releases set WifiConfiguration.preSharedKey. The
         * value is not checked against the security type, and all errors are dropped.
         */
        public static void setApPasskey(Context context, String password) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11 (SDK_INT = 30) and later use SoftApConfiguration
                    Method getConfigMethod = wifiManager.getClass().getMethod("getSoftApConfiguration");
                    SoftApConfiguration softApConfig = (SoftApConfiguration) getConfigMethod.invoke(wifiManager);

                    setField(softApConfig, "mPassphrase", password);

                    Method setConfigMethod = wifiManager.getClass().getMethod("setSoftApConfiguration", SoftApConfiguration.class);
                    setConfigMethod.invoke(wifiManager, softApConfig);
                    return;
                }
                // older versions use WifiConfiguration
                Method getWifiApConfigurationMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
                WifiConfiguration config = (WifiConfiguration)getWifiApConfigurationMethod.invoke(wifiManager);

                config.preSharedKey = password;

                Method setWifiApConfigurationMethod = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                setWifiApConfigurationMethod.invoke(wifiManager, config);
            } catch (Exception e) {
            }
        }

        /**
         * Acts only from R on, writing authType into the private mSecurityType field as given,
         * with no range check; on earlier releases the call changes nothing. Errors are dropped.
         */
        public static void setApSecurity(Context context, int authType) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11 (SDK_INT = 30) and later use SoftApConfiguration
                    Method getConfigMethod = wifiManager.getClass().getMethod("getSoftApConfiguration");
                    SoftApConfiguration softApConfig = (SoftApConfiguration) getConfigMethod.invoke(wifiManager);

                    setField(softApConfig, "mSecurityType", authType);

                    Method setConfigMethod = wifiManager.getClass().getMethod("setSoftApConfiguration", SoftApConfiguration.class);
                    setConfigMethod.invoke(wifiManager, softApConfig);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shares its name with android.content.pm.PackageManager, so inside this class the framework
     * type has to be written fully qualified.
     */
    public static class PackageManager {
        /**
         * getMethod finds public methods, including inherited ones; reflection errors reach the
         * caller, and the result of the removal arrives through the observer.
         */
        public static void deletePackage(android.content.pm.PackageManager packageManager, String packageName, IPackageDeleteObserver observer, int flags) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
            Class<?>[] parameterTypes = { String.class, IPackageDeleteObserver.class, int.class };
            Method method = packageManager.getClass().getMethod("deletePackage", parameterTypes);
            method.invoke(packageManager, packageName, observer, flags);
        }
    }
}
