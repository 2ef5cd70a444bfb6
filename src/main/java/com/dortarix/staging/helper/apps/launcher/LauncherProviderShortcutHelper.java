/*
 * Places an app shortcut directly in a launcher's favorites table through that launcher's content
 * provider, which is found by the names of its permissions. isSupported and open each scan
 * installed packages for a provider whose read and write permissions match
 * com.android.*.permission.READ_SETTINGS and WRITE_SETTINGS. open() builds the favorites and
 * workspaceScreens URIs from that authority, and it must run before any other query. Callers
 * resolve a screen with getOrCreateTargetScreen, which uses favorites rows from Android R on and
 * the workspaceScreens table before that. They then pick a cell with findCell, which probes
 * isCellFree on a 4x4 grid, and insertFavorites writes one row holding the label, PNG icon and
 * launch intent. containsShortcut finds existing rows by matching the component inside the stored
 * intent string.
 */
package com.dortarix.staging.helper.apps.launcher;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dortarix.stagingsdk.service.CommandException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

class LauncherProviderShortcutHelper extends ShortcutHelper {

    private final String TAG = "LauncherProviderShortcutHelper";
    /**
     * Both URIs stay null until open() runs, and each carries notify=true.
     */
    private Uri screensUri;
    private Uri favoritesUri;

    /**
     * The grid covers columns 0..3 and rows 0..3; findCell returns null for any coordinate at or
     * beyond a limit.
     */
    private final int CELL_X_START = 0;
    private final int CELL_Y_START = 0;
    private final int CELL_X_LIMIT = 4;
    private final int CELL_Y_LIMIT = 4;

    LauncherProviderShortcutHelper(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        return !TextUtils.isEmpty(findLauncherProviderAuthority(context));
    }

    @Override
    public void open() {
        String authority = findLauncherProviderAuthority(context);
        favoritesUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath("favorites").appendQueryParameter("notify", "true").build();
        screensUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath("workspaceScreens").appendQueryParameter("notify", "true").build();
        Timber.tag(TAG).d("requestPinShortcut: use %s", favoritesUri);
    }

    /**
     * When the insert throws a NullPointerException, the requested screenRank is returned as the
     * screen id. A provider that returns a null row instead yields -1 from insert, which the pre-R
     * caller turns into a CommandException.
     */
    private long insertScreen(ContentValues values) {
        long insertedId;
        try {
            insertedId = insert(screensUri, values);
        } catch (NullPointerException e) {
            // retrieve the screenRank as a fallback
            insertedId = values.getAsInteger("screenRank");
        }

        return insertedId;
    }

    private long insert(Uri uri, ContentValues values) {
        Uri row = context.getContentResolver().insert(uri, values);
        Timber.tag(TAG).d("insert to " + uri + " returned " + row);
        if (row == null) {
            return -1L;
        }
        List<String> segments = row.getPathSegments();
        return Long.valueOf(segments.get(segments.size() - 1));
    }

    @Override
    public long getOrCreateTargetScreen(int targetScreen) throws CommandException {
        // From Android R on, screens are derived from favorites rows; earlier versions use the
        // separate workspaceScreens table.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getOrCreateTargetScreen11(targetScreen);
        }
        return getOrCreateTargetScreenPre11(targetScreen);
    }

    /**
     * A target of -1 means a new screen: the result is one past the highest screen number among
     * favorites rows with container -100. No screen row is inserted, so the screen exists only
     * once a favorite is written with that number. For example, favorites on screens 0, 1 and 3
     * give 4.
     */
    private long getOrCreateTargetScreen11(int targetScreen) throws CommandException {

        if (targetScreen == -1) {
            Cursor cursor = context.getContentResolver().query(favoritesUri, new String[]{"MAX(screen) as lastScreen"}, "container == -100", null, null);
            if (cursor == null) {
                throw new CommandException("Fail create new screen");
            }
            cursor.moveToFirst();
            int lastScreen = cursor.getInt(cursor.getColumnIndex("lastScreen"));
            cursor.close();
            return lastScreen + 1;
        } else {
            // Otherwise targetScreen is an index into the distinct used screen numbers in
            // ascending order, with 0 prepended when absent. For example, screens [2,5] become
            // [0,2,5]; target 1 gives 2, while target 3 is out of range and falls through to
            // creating screen 6.
            Cursor cursor = context.getContentResolver().query(favoritesUri, new String[]{"DISTINCT screen"}, "container == -100", null, "screen ASC");
            if (cursor == null) {
                throw new CommandException("Fail find screen");
            }
            cursor.moveToPosition(-1);
            List<Integer> screens = new ArrayList<>();
            while (cursor.moveToNext()) {
                screens.add(cursor.getInt(cursor.getColumnIndex("screen")));
            }
            cursor.close();

            if (!screens.contains(0)) {
                screens.add(0, 0);
            }

            try {
                long screen = screens.get(targetScreen);
                Timber.tag(TAG).d("query workspaceScreens for target " + targetScreen + " returned " + screen);
                return screen;
            } catch (IndexOutOfBoundsException e) {
                Timber.tag(TAG).d("query workspaceScreens for target " + targetScreen + " failed so we add a screen");
                // Recurses through the public dispatcher, which routes back to this method with
                // -1. Any other negative target also lands in this catch.
                return getOrCreateTargetScreen(-1);
            }
        }
    }

    /**
     * Before R, screen values are workspaceScreens _id values rather than ranks, and the returned
     * id is what buildFavorites stores in the favorites screen column.
     */
    private long getOrCreateTargetScreenPre11(int targetScreen) throws CommandException {

        // A new screen gets the rank after the current maximum; for example, ranks 0..2 lead to a
        // row with screenRank 3.
        if (targetScreen == -1) {
            Cursor cursor = context.getContentResolver().query(screensUri, new String[]{"MAX(screenRank) as lastScreen"}, null, null, null);
            if (cursor == null) {
                throw new CommandException("Fail create new screen");
            }
            cursor.moveToFirst();
            int lastScreen = cursor.getInt(cursor.getColumnIndex("lastScreen"));
            ContentValues values = new ContentValues();
            values.put("screenRank", lastScreen + 1);
            values.put("modified", Calendar.getInstance().getTime().getTime());
            long screen = insertScreen(values);
            Timber.tag(TAG).d("insert workspaceScreens for target " + targetScreen + " returned " + screen);
            cursor.close();
            // A -1 id (a null row from the provider) is reported as a failure, while the
            // screenRank fallback from insertScreen passes through.
            if (screen == -1) {
                throw new CommandException("Fail create new screen");
            }
            return screen;
        } else {
            Cursor cursor = context.getContentResolver().query(screensUri, new String[]{"_id"}, "screenRank = ?", new String[]{String.valueOf(targetScreen)}, null);
            if (cursor == null) {
                throw new CommandException("Fail find screen");
            }
            // With no row for that rank, moveToFirst leaves the cursor before any row, so getLong
            // throws CursorIndexOutOfBoundsException and a new screen is created. The finally
            // block closes the cursor on every path.
            cursor.moveToFirst();
            try {
                long screen = cursor.getLong(cursor.getColumnIndex("_id"));
                Timber.tag(TAG).d("query workspaceScreens for target " + targetScreen + " returned " + screen);
                return screen;
            } catch (CursorIndexOutOfBoundsException e) {
                Timber.tag(TAG).d("query workspaceScreens for target " + targetScreen + " failed so we add a screen");
                return getOrCreateTargetScreen(-1);
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public Point findCell(int x, int y, long screen) {
        // Coordinates of -1 mean "search this axis". Searches advance to the next column or row
        // when one is full, and return null once they pass the grid. For example, (-1,-1) scans
        // row 0 left to right, then row 1, and so on until row 4 returns null.
        Timber.tag(TAG).d("findCell: for " + x + "," + y + " at " + screen);

        // Outside of the grid
        if (x >= CELL_X_LIMIT || y >= CELL_Y_LIMIT)
            return null;

        // Place icon at the first empty cell of first available row column
        if (x == -1 && y == -1)
            return findCell(-1, 0, screen);

        // Place icon at given x, y cell
        if (x > -1 && y > -1)
            return new Point(x, y);

        // Place icon on x axis but only at first empty cell of column
        // find first empty row in column x
        if (x > -1 && y == -1) {
            // Rows are scanned from the top, so the first free cell in column x wins; a full
            // column moves the search to column x+1.
            int row = -1;
            for (int i = CELL_Y_START; i < CELL_Y_LIMIT; i++) {
                if (isCellFree(new Point(x, i), screen)) {
                    row = i;
                    break;
                }
            }
            if (row == -1)
                return findCell(x + 1, -1, screen);
            else
                return new Point(x, row);
        }

        // Place icon on y axis but only at first empty cell of row
        // find first empty column in row y
        if (x == -1 && y > -1) {
            // Columns are scanned left to right in row y; a full row moves the search to row y+1.
            int col = -1;
            for (int i = CELL_X_START; i < CELL_X_LIMIT; i++) {
                if (isCellFree(new Point(i, y), screen)) {
                    col = i;
                    break;
                }
            }
            if (col == -1)
                return findCell(-1, y + 1, screen);
            else
                return new Point(col, y);
        }

        // Reached only for combinations such as x below -1, which no branch above accepts.
        return null;
    }

    @Override
    public boolean isCellFree(Point cell, long targetScreen) {

        // the top row of the first screen is treated as occupied
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (targetScreen == 0 && cell.y == 0)
                return false;
        }

        // A cell counts as occupied when any favorites row with container -100 has exactly this
        // cellX, cellY and screen.
        Cursor cursor = context.getContentResolver().query(favoritesUri, new String[]{"_id"}, "cellX = ? AND cellY = ? AND screen = ? AND container = ?", new String[]{String.valueOf(cell.x), String.valueOf(cell.y), String.valueOf(targetScreen), "-100"}, null);
        boolean free = cursor.getCount() <= 0;
        Timber.tag(TAG).d("isCellFree: test for " + cell.x + "," + cell.y + "," + targetScreen + " returned " + !free);
        cursor.close();
        return free;
    }

    @Override
    public boolean insertFavorites(ComponentName componentName, long screen, Point cell, Bundle position) {
        ContentValues values = buildFavorites(componentName, screen, cell);
        long favoriteId = insert(favoritesUri, values);
        Timber.tag(TAG).d("insert into favorites returned " + favoriteId);
        return favoriteId > 0;
    }

    /**
     * Title and icon are optional: if the label or icon lookup fails, that column is left out and
     * the row is still built.
     */
    private ContentValues buildFavorites(ComponentName componentName, long screen, Point cell) {
        PackageManager packageManager = context.getPackageManager();
        ContentValues favorites = new ContentValues();

        try {
            String title = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).loadLabel(packageManager).toString();
            favorites.put("title", title);
        } catch (Exception ignore) {
        }

        try {
            byte[] icon = bitmapToByte(getBitmapFromDrawable(packageManager.getActivityIcon(componentName)));
            favorites.put("icon", icon);
        } catch (Exception ignore) {
        }

        // The stored intent string must keep the "component=<flattened>;" segment, because
        // containsShortcut finds existing shortcuts by matching exactly that text.
        String intent = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component=" + componentName.flattenToString() + ";end";
        favorites.put("intent", intent);
        favorites.put("container", -100);
        favorites.put("screen", screen);
        favorites.put("cellX", cell.x);
        favorites.put("cellY", cell.y);
        // Each shortcut takes a single 1x1 cell, which matches the single-cell checks in
        // isCellFree.
        favorites.put("spanX", 1);
        favorites.put("spanY", 1);
        favorites.put("itemType", 0);
        favorites.put("appWidgetId", -1);
        favorites.put("modified", Calendar.getInstance().getTime().getTime());
        favorites.put("restored", 0);
        favorites.put("profileId", 0);
        favorites.put("rank", 0);
        favorites.put("options", 0);

        return favorites;
    }

    /**
     * Same rendering as in the fallback helper: intrinsic size, ARGB_8888. A drawable with no
     * intrinsic size throws here, and buildFavorites swallows that, leaving the icon column out.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    private byte[] bitmapToByte(Bitmap bitmap) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The PNG format is lossless, so the quality argument of 100 has no effect on the
            // output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] buffer = stream.toByteArray();
            stream.close();
            return buffer;
        } catch (IOException err) {
            err.printStackTrace();
        }
        // Returned only after an IOException; buildFavorites then stores a null icon value rather
        // than omitting the column.
        return null;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean containsShortcut(ComponentName componentName) {
        // The LIKE pattern wraps the same "component=...;" text that buildFavorites writes. Only
        // the first match is read for logging; any match makes the result true.
        Cursor cursor = context.getContentResolver().query(favoritesUri, new String[]{"_id", "container", "screen", "cellX", "cellY"}, "intent LIKE ? AND container = -100", new String[]{"%component=" + componentName.flattenToString() + ";%"}, null);
        boolean found = cursor.getCount() > 0;
        if (found) {
            cursor.moveToFirst();
            int container = cursor.getInt(cursor.getColumnIndex("container"));
            int screen = cursor.getInt(cursor.getColumnIndex("screen"));
            int cellX = cursor.getInt(cursor.getColumnIndex("cellX"));
            int cellY = cursor.getInt(cursor.getColumnIndex("cellY"));
            Timber.tag(TAG).d("containsShortcut: found " + componentName.flattenToString() + " at {container=" + container + ", screen=" + screen + ", cellX=" + cellX + ", cellY=" + cellY + "}");
        } else {
            Timber.tag(TAG).d("containsShortcut: " + componentName.flattenToString() + " not found");
        }
        cursor.close();
        return found;
    }

    @Nullable
    private static String findLauncherProviderAuthority(Context context) {
        // Rescans every installed package on each call, and both isSupported and open call it.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packages == null) {
            return null;
        }

        for (PackageInfo packageInfo : packages) {
            ProviderInfo[] providers = packageInfo.providers;
            if (providers == null) {
                continue;
            }

            for (ProviderInfo provider : providers) {
                String readPermission = provider.readPermission;
                String writePermission = provider.writePermission;
                if (readPermission == null || writePermission == null) {
                    continue;
                }

                // Matches names such as com.android.launcher3.permission.READ_SETTINGS: any
                // com.android. prefix with this exact suffix. The write permission must match the
                // same way.
                boolean readPermissionCheck = readPermission.startsWith("com.android.") &&
                        readPermission.endsWith(".permission.READ_SETTINGS");

                boolean writePermissionCheck = writePermission.startsWith("com.android.") &&
                        writePermission.endsWith(".permission.WRITE_SETTINGS");

                if (readPermissionCheck && writePermissionCheck) {
                    // The first provider in package order whose two permissions both match wins,
                    // and no further packages are checked.
                    return provider.authority;
                }
            }
        }
        return null;
    }

}
