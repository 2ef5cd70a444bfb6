/*
 * Wraps the platform's hidden lock pattern utility class through reflection, so callers can toggle
 * the lock screen, clear the lock, store a pattern, password, PIN or credential, and set owner
 * info. The constructor builds one platform instance from a Context and keeps it. Each later
 * method looks up its target by name and parameter types on that instance and invokes it for the
 * user id returned by getCurrentUser. Reflection failures and exceptions thrown by the platform
 * reach the caller as checked exceptions, except in getCurrentUser, which catches them itself.
 */
package com.dortarix.staging.helper.apps.lockscreen;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.android.internal.widget.LockscreenCredential;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class LockPatternUtils {
    private static final String LOCK_PATTERN_UTILS = "com.android.internal.widget.LockPatternUtils";
    /**
     * Platform instance created once in the constructor; every reflective call in this class uses
     * it as the receiver.
     */
    private final Object lockPatternUtils;

    public LockPatternUtils(Context context)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // If the class or its public Context constructor cannot be found, the exception propagates
        // out of the constructor and no wrapper object is created.
        Class<?> lockPatternUtilsClass = Class.forName(LOCK_PATTERN_UTILS);
        Constructor<?> lockPatternUtilsConstructor = lockPatternUtilsClass.getConstructor(Context.class);
        lockPatternUtils = lockPatternUtilsConstructor.newInstance(context);
    }

    public void setLockScreenDisabled(boolean disabled)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Every user-scoped call passes the current user's id; if that lookup failed, -1 is passed
        // on unchanged.
        int userId = getCurrentUser();

        Method method = lockPatternUtils.getClass().getMethod("setLockScreenDisabled"
                , boolean.class, int.class);
        method.invoke(lockPatternUtils, disabled, userId);
    }

    public boolean isLockScreenDisabled()
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        int userId = getCurrentUser();

        Method method = lockPatternUtils.getClass().getMethod("isLockScreenDisabled", int.class);
        return (boolean) method.invoke(lockPatternUtils, userId);
    }

    public void clearLock()
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        // From Android 11 (R) on, the method returns without calling the platform at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }

        // Android 8 to 10 use the overload that takes a String and a user id, and null is given
        // for the String; older releases use the overload that takes only the user id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int userId = getCurrentUser();

            Method method = lockPatternUtils.getClass().getMethod("clearLock"
                    , String.class, int.class);
            method.invoke(lockPatternUtils, null, userId);
        } else {
            int userId = getCurrentUser();

            Method method = lockPatternUtils.getClass().getMethod("clearLock", int.class);
            method.invoke(lockPatternUtils, userId);
        }
    }

    public void saveLockPattern(String pattern)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        int userId = getCurrentUser();

        Method method = lockPatternUtils.getClass().getMethod("saveLockPattern"
                , List.class, int.class);
        // The pattern string is first converted by the platform's own stringToPattern, so the
        // accepted string format is whatever that method parses.
        method.invoke(lockPatternUtils, stringToPattern(pattern), userId);
    }

    public void saveLockPassword(String password)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        saveLockPassword(password, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
    }

    public void saveLockPin(String pin)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        saveLockPassword(pin, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
    }

    /**
     * Shared by saveLockPassword and saveLockPin, which differ only in the DevicePolicyManager
     * quality constant; null is passed for the second String parameter.
     */
    private void saveLockPassword(String password, int passwordQuality)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        int userId = getCurrentUser();

        Method method = lockPatternUtils.getClass().getMethod("saveLockPassword",
                String.class, String.class, int.class, int.class);
        method.invoke(lockPatternUtils, password, null, passwordQuality, userId);
    }

    public void setOwnerInfo(String ownerInfo)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        int userId = getCurrentUser();

        Method method = lockPatternUtils.getClass().getMethod("setOwnerInfo",
                String.class, int.class);
        method.invoke(lockPatternUtils, ownerInfo, userId);
    }

    /**
     * Sets newCredential; the saved credential passed is always an empty one from createNone, so
     * this only succeeds while no credential is set. The platform's boolean result is returned
     * unchanged.
     */
    public boolean setLockCredential(LockscreenCredential newCredential)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        int userId = getCurrentUser();

        Method method = lockPatternUtils.getClass().getMethod("setLockCredential",
                LockscreenCredential.class, LockscreenCredential.class, int.class);
        return (boolean)method.invoke(lockPatternUtils, newCredential,
                LockscreenCredential.createNone(), userId);
    }

    /**
     * Delegates the conversion to the platform instance and returns its raw List unchanged, for
     * saveLockPattern to pass straight back in.
     */
    private List stringToPattern(String pattern)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Method method = lockPatternUtils.getClass().getMethod("stringToPattern", String.class);
        return (List) method.invoke(lockPatternUtils, pattern);
    }

    /**
     * Static, so it needs no platform instance. It calls ActivityManager's static getCurrentUser
     * reflectively, and the receiver argument is ignored for a static method. If anything throws,
     * it prints the stack trace and returns -1.
     */
    public static int getCurrentUser()  {
        try {
            Method method = ActivityManager.class.getMethod("getCurrentUser");
            return (int)method.invoke(ActivityManager.class);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
