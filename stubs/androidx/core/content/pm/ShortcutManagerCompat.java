/*
 * Stand-in for androidx.core's ShortcutManagerCompat (not served as a jar): pin support and the
 * shortcut result intent, handed on to the platform's ShortcutManager (API 26+) or, before it,
 * to the launchers' legacy INSTALL_SHORTCUT receivers and extras.
 */
package androidx.core.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

public class ShortcutManagerCompat {
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String INSTALL_SHORTCUT_PERMISSION = "com.android.launcher.permission.INSTALL_SHORTCUT";

    public static boolean isRequestPinShortcutSupported(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
        }
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION_INSTALL_SHORTCUT), 0)) {
            String permission = info.activityInfo.permission;
            if (permission == null || INSTALL_SHORTCUT_PERMISSION.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The platform's result intent (API 26+) with the legacy extras added: the shortcut's intent,
     * name and icon.
     */
    public static Intent createShortcutResultIntent(Context context, ShortcutInfoCompat shortcut) {
        Intent result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = context.getSystemService(ShortcutManager.class).createShortcutResultIntent(shortcut.toShortcutInfo());
        }
        if (result == null) {
            result = new Intent();
        }
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut.getIntent());
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.getShortLabel().toString());
        if (shortcut.getIcon() != null) {
            shortcut.getIcon().addToShortcutIntent(result);
        }
        return result;
    }
}
