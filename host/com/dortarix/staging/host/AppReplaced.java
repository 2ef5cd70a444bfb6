package com.dortarix.staging.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.dortarix.staging.activity.ExecuteActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The platform's part when an install replaces the running app itself: the app's process ends (the
 * commands running stop, the screen closes) and the new app gets MY_PACKAGE_REPLACED. Call it from
 * the package installer once the package is installed and before the session's status is sent.
 */
public final class AppReplaced {
    private AppReplaced() {
    }

    public static void after(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        if (!app.getPackageName().equals(packageName)) {
            return;
        }
        System.out.println("-- device: " + packageName + " replaced, its process restarts");
        Activity top = Screens.current();
        if (top instanceof ExecuteActivity) {
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(top, "currentTask");
            if (task != null) {
                task.cancel(true);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (top != null) {
                top.finish();
            }
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(packageName));
        });
    }
}
