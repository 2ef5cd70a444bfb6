/*
 * Pins an app's activity as a home-screen shortcut by building a ShortcutInfoCompat and sending it
 * as a broadcast with a custom install action, instead of writing to a launcher grid. open()
 * should run before insertFavorites, because it records the size of this app's own launcher icon,
 * which later caps the shortcut bitmap. The grid methods give fixed answers: cell (0,0), every
 * cell free, screen 0, and no existing shortcut. insertFavorites collects the label and icon from
 * the PackageManager and falls back to package-derived labels, or no icon, when a lookup fails.
 * requestPinShortcut then turns the shortcut into a result intent and delivers it to each resolved
 * receiver, or as a broadcast when none resolve.
 */
package com.dortarix.staging.helper.apps.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.dortarix.staging.R;

import java.util.List;

public class FallbackShortcutHelper extends ShortcutHelper {

    /**
     * Receivers are resolved against this exact action in requestPinShortcut, so only components
     * that declare it get the per-receiver ordered broadcasts.
     */
    private static final String ACTION_INSTALL_SHORTCUT =
            "com.android.launcher.action.INSTALL_SHORTCUT_KIOSK";

    private static final String TAG = "FallbackShortcutHelper";

    /**
     * Upper bounds for the shortcut bitmap in insertFavorites; both stay 0 until open() runs, and
     * also when the launcher icon is neither a BitmapDrawable nor, from Android O on, an
     * AdaptiveIconDrawable.
     */
    private int iconWidth;
    private int iconHeight;

    public FallbackShortcutHelper(Context context) {
        super(context);
    }

    @Override
    public void open() {
        // Measures this app's own launcher icon so that shortcuts for other apps are not pinned
        // with larger bitmaps than it.
        Drawable iconDrawable = context.getResources().getDrawable(R.mipmap.ic_launcher, null);
        if (iconDrawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) iconDrawable;
            iconWidth = bitmapDrawable.getBitmap().getWidth();
            iconHeight = bitmapDrawable.getBitmap().getHeight();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && iconDrawable instanceof AdaptiveIconDrawable) {
            final AdaptiveIconDrawable icon = (AdaptiveIconDrawable) iconDrawable;
            // An adaptive icon has no backing bitmap, so its intrinsic size is used instead.
            iconWidth = icon.getIntrinsicWidth();
            iconHeight = icon.getIntrinsicHeight();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isSupported() {
        // Only asks ShortcutManagerCompat whether pinning is supported; the pin request itself
        // still goes out as a broadcast in requestPinShortcut.
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    @Override
    public Point findCell(int x, int y, long screen) {
        return new Point(0, 0);
    }

    @Override
    public boolean isCellFree(Point cell, long targetScreen) {
        return true;
    }

    @Override
    public boolean containsShortcut(ComponentName componentName) {
        return false;
    }

    @Override
    public long getOrCreateTargetScreen(int targetScreen) {
        return 0; // always first screen
    }

    @Override
    public boolean insertFavorites(ComponentName componentName, long screen, Point cell, Bundle position) {
        // The "duplicate" extra set here is read back in requestPinShortcut, which copies it onto
        // the broadcast intent.
        final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setComponent(componentName);
        shortcutIntent.putExtra("duplicate", true);

        PackageManager packageManager = context.getPackageManager();
        // Appending elapsedRealtime gives every request a distinct shortcut id, e.g.
        // "com.example/.Main_123456" and then "com.example/.Main_123789" for the same component,
        // so repeated pins never reuse an id.
        ShortcutInfoCompat.Builder shortcutInfoBuilder =
                new ShortcutInfoCompat.Builder(
                        this.context,
                        componentName.flattenToString() + "_" + SystemClock.elapsedRealtime());
        shortcutInfoBuilder.setIntent(shortcutIntent);
        // If the activity cannot be resolved, the short label falls back to the package name and
        // the long label to the short flattened component.
        try {
            ActivityInfo ai = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            shortcutInfoBuilder.setShortLabel(ai.loadLabel(packageManager));
            shortcutInfoBuilder.setLongLabel(ai.loadLabel(packageManager));
        } catch (Exception e) {
            e.printStackTrace();
            shortcutInfoBuilder.setShortLabel(componentName.getPackageName());
            shortcutInfoBuilder.setLongLabel(componentName.flattenToShortString());
        }
        // Any failure while loading, rendering or scaling the icon is caught below, and the
        // shortcut is still requested, just without an icon.
        try {
            Bitmap image = getBitmapFromDrawable(packageManager.getActivityIcon(componentName));
            // resize bitmap
            if (image.getWidth() > iconWidth || image.getHeight() > iconHeight) {
                image = Bitmap.createScaledBitmap(
                        image,
                        iconWidth,
                        iconHeight,
                        false);
            }
            shortcutInfoBuilder.setIcon(IconCompat.createWithBitmap(image));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No callback is passed, so requestPinShortcut takes its fire-and-forget branch and
        // reports true.
        return requestPinShortcut(context, shortcutInfoBuilder.build(), null, position);
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap. A drawable with no
     * intrinsic size makes Bitmap.createBitmap throw, which insertFavorites catches.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * Sends the kiosk install-shortcut broadcast to every matching receiver,
     * or as a plain broadcast when no receiver is found.
     */
    private static boolean requestPinShortcut(
            @NonNull Context context,
            @NonNull ShortcutInfoCompat shortcut,
            @Nullable final IntentSender callback,
            @Nullable Bundle bundle) {

        // Starts from the intent ShortcutManagerCompat builds for the shortcut, then replaces its
        // action with the install action.
        final Intent shortcutIntent = ShortcutManagerCompat.createShortcutResultIntent(context, shortcut);
        shortcutIntent.setAction(ACTION_INSTALL_SHORTCUT);
        // Copies the shortcut intent's duplicate flag and defaults to true when that extra is
        // absent.
        shortcutIntent.putExtra(
                "duplicate",
                shortcut.getIntent().getBooleanExtra("duplicate", true));
        shortcutIntent.putExtra(
                "android.intent.extra.shortcut.FROM_PACKAGE",
                "com.dortarix.staging");
        // The caller's bundle is merged last, so any of its keys override same-named extras set
        // above.
        if (bundle != null) {
            shortcutIntent.putExtras(bundle);
        }

        // Receivers are looked up with the fully built intent, action and extras included, so the
        // lookup sees what will actually be sent.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(shortcutIntent, 0);
        if (callback == null) {
            if (receivers == null || receivers.size() == 0) {
                context.sendBroadcast(shortcutIntent);
            } else {
                for (ResolveInfo receiver : receivers) {
                    // Each copy is made explicit by setting one receiver's package and class, so
                    // every resolved receiver gets its own ordered broadcast.
                    Intent eachIntent = new Intent(shortcutIntent);
                    eachIntent.setComponent(
                            new ComponentName(
                                    receiver.activityInfo.applicationInfo.packageName,
                                    receiver.activityInfo.name));
                    context.sendOrderedBroadcast(eachIntent, null);
                }
            }
            return true;
        } else {
            // With a callback, the anonymous receiver runs as the final result receiver of the
            // ordered broadcast and fires the IntentSender with code 0; a send failure is
            // swallowed.
            if (receivers == null || receivers.size() == 0) {
                context.sendOrderedBroadcast(
                        shortcutIntent,
                        null,
                        new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                try {
                                    callback.sendIntent(context, 0, null, null, null);
                                } catch (IntentSender.SendIntentException ignored) {
                                }
                            }
                        },
                        null,
                        Activity.RESULT_OK,
                        null,
                        null);
            } else {
                // One ordered broadcast goes out per resolved receiver, each with its own final
                // receiver, so the callback can fire once per receiver.
                for (ResolveInfo receiver : receivers) {
                    Intent eachIntent = new Intent(shortcutIntent);
                    eachIntent.setComponent(
                            new ComponentName(
                                    receiver.activityInfo.applicationInfo.packageName,
                                    receiver.activityInfo.name));
                    context.sendOrderedBroadcast(
                            shortcutIntent,
                            null,
                            new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    try {
                                        callback.sendIntent(context, 0, null, null, null);
                                    } catch (IntentSender.SendIntentException ignored) {
                                    }
                                }
                            },
                            null,
                            Activity.RESULT_OK,
                            null,
                            null);
                }
            }
            // True is returned regardless of whether any receiver accepted the shortcut.
            return true;
        }
    }
}
