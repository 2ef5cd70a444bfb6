/*
 * Stand-in for the device's lock settings service ("lock_settings"): keeps the lock screen's
 * settings (setBoolean/setLong/setString and their getters) and each user's credential, and takes
 * a new credential only when the saved one given matches the current one. It answers
 * ILockSettings as a proxy; the start and the tests add it to the ServiceManager.
 */
package com.dortarix.stubs.device;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class LockSettingsService implements InvocationHandler {
    private final Map<String, Object> settings = new HashMap<>();
    private final Map<Object, LockscreenCredential> credentials = new HashMap<>();

    public static ILockSettings create() {
        return (ILockSettings) Proxy.newProxyInstance(ILockSettings.class.getClassLoader(),
                new Class<?>[]{ILockSettings.class}, new LockSettingsService());
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "setBoolean":
            case "setLong":
            case "setString":
                settings.put(args[2] + "/" + args[0], args[1]);
                return null;
            case "getBoolean":
            case "getLong":
            case "getString":
                return settings.getOrDefault(args[2] + "/" + args[0], args[1]);
            case "hasSecureLockScreen":
                // This is always true in this stub, whereas Android's service reports whether the
                // device declares the secure lock screen feature.
                return true;
            case "getCredentialType":
                LockscreenCredential credential = credentials.get(args[0]);
                return credential == null ? LockPatternUtils.CREDENTIAL_TYPE_NONE : credential.getType();
            case "setLockCredential":
                LockscreenCredential current = credentials.get(args[2]);
                LockscreenCredential saved = (LockscreenCredential) args[1];
                if (current != null && (current.getType() != saved.getType()
                        || !Arrays.equals(current.getCredential(), saved.getCredential()))) {
                    return false;
                }
                LockscreenCredential chosen = (LockscreenCredential) args[0];
                credentials.put(args[2], chosen.isNone() ? null : chosen.duplicate());
                return true;
            case "toString":
                return "LockSettingsService";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            // Any other method is not carried out here and just returns false, 0 or null for its
            // return type.
            default:
                Class<?> type = method.getReturnType();
                return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
        }
    }
}
