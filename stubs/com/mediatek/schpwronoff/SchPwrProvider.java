/*
 * Stand-in for the device's scheduled power on/off provider (authority "com.mediatek.schpwronoff"):
 * keeps the schedule of content://com.mediatek.schpwronoff/schpwr in SQLite, one row per alarm
 * (_id 1 startup, 2 shutdown; both off at first). The start and the tests register it.
 */
package com.mediatek.schpwronoff;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SchPwrProvider extends ContentProvider {
    public static final String AUTHORITY = "com.mediatek.schpwronoff";
    private static final int SCHPWRS = 1, SCHPWR = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "schpwr", SCHPWRS);
        MATCHER.addURI(AUTHORITY, "schpwr/#", SCHPWR);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "schpwrs.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE schpwrs (_id INTEGER PRIMARY KEY, enabled INTEGER, hour INTEGER,"
                        + " minutes INTEGER, daysofweek INTEGER, alarmtime INTEGER)");
                for (int id = 1; id <= 2; id++) {
                    ContentValues row = new ContentValues();
                    row.put("_id", id);
                    row.put("enabled", 0);
                    row.put("hour", 0);
                    row.put("minutes", 0);
                    row.put("daysofweek", 0);
                    row.put("alarmtime", 0);
                    db.insert("schpwrs", null, row);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case SCHPWRS:
                return db.query("schpwrs", projection, selection, selectionArgs, null, null, sortOrder);
            case SCHPWR:
                return db.query("schpwrs", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The schedule has its two rows; update them");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != SCHPWR) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return helper.getWritableDatabase().update("schpwrs", values, "_id=?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The schedule has its two rows; update them");
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/schpwr";
    }
}
