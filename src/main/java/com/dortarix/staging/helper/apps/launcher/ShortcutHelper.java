package com.dortarix.staging.helper.apps.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import com.dortarix.stagingsdk.service.CommandException;

/**
 * Places app shortcuts on the home screen: either straight into the launcher's own storage or by
 * asking the launcher to pin them.
 */
public abstract class ShortcutHelper {

    protected Context context;

    public ShortcutHelper(Context context) {
        this.context = context;
    }

    /**
     * The launcher-provider helper where a launcher exposes its settings provider, else the
     * pinning fallback.
     */
    public static ShortcutHelper getInstance(Context context) {
        ShortcutHelper helper = new LauncherProviderShortcutHelper(context);
        if (helper.isSupported()) {
            return helper;
        }
        return new FallbackShortcutHelper(context);
    }

    public abstract boolean isSupported();

    public abstract void open();

    public abstract void close();

    public abstract boolean containsShortcut(ComponentName componentName);

    public abstract long getOrCreateTargetScreen(int targetScreen) throws CommandException;

    public abstract Point findCell(int x, int y, long screen);

    public abstract boolean isCellFree(Point cell, long targetScreen);

    public abstract boolean insertFavorites(ComponentName componentName, long screen, Point cell, Bundle position);
}
