/*
 * Stand-in for the device's telephony provider (authority "telephony"): keeps the APN table of
 * content://telephony/carriers in SQLite, and the preferred APN per subscription behind
 * carriers/preferapn and carriers/preferapn/subId/N. The start and the tests register it.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.SubscriptionManager;

public class TelephonyProvider extends ContentProvider {
    private static final int CARRIERS = 1, CARRIER = 2, PREFERAPN = 3, PREFERAPN_SUB = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("telephony", "carriers", CARRIERS);
        MATCHER.addURI("telephony", "carriers/#", CARRIER);
        MATCHER.addURI("telephony", "carriers/preferapn", PREFERAPN);
        MATCHER.addURI("telephony", "carriers/preferapn/subId/#", PREFERAPN_SUB);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "telephony.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only a subset of the platform's carriers columns exists here, so an insert
                // naming another column fails in SQLite and returns null, and a query naming one
                // throws.
                db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numeric TEXT,"
                        + " mcc TEXT, mnc TEXT, apn TEXT, user TEXT, server TEXT, password TEXT, proxy TEXT, port TEXT,"
                        + " mmsproxy TEXT, mmsport TEXT, mmsc TEXT, authtype INTEGER DEFAULT -1, type TEXT,"
                        + " protocol TEXT, roaming_protocol TEXT, sub_id INTEGER DEFAULT -1)");
                db.execSQL("CREATE TABLE preferapn (sub_id INTEGER PRIMARY KEY, apn_id INTEGER)");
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
            case CARRIERS:
                return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
            case CARRIER:
                return db.query("carriers", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
            case PREFERAPN:
            case PREFERAPN_SUB:
                return db.query("carriers", projection, "_id=(SELECT apn_id FROM preferapn WHERE sub_id=?)",
                        new String[]{String.valueOf(subId(uri))}, null, null, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No permission check guards insert, update or delete here, unlike the platform provider,
        // which requires WRITE_APN_SETTINGS or a privileged caller for writes.
        switch (MATCHER.match(uri)) {
            case CARRIERS:
                long id = helper.getWritableDatabase().insert("carriers", null, values);
                return id < 0 ? null : ContentUris.withAppendedId(uri, id);
            case PREFERAPN:
            case PREFERAPN_SUB:
                update(uri, values, null, null);
                return uri;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case CARRIERS:
                return db.update("carriers", values, selection, selectionArgs);
            case CARRIER:
                return db.update("carriers", values, "_id=?", new String[]{uri.getLastPathSegment()});
            case PREFERAPN:
            case PREFERAPN_SUB:
                ContentValues row = new ContentValues();
                row.put("sub_id", subId(uri));
                row.put("apn_id", values.getAsLong("apn_id"));
                db.insertWithOnConflict("preferapn", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                return 1;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case CARRIERS:
                return db.delete("carriers", selection, selectionArgs);
            case CARRIER:
                return db.delete("carriers", "_id=?", new String[]{uri.getLastPathSegment()});
            // Deleting a preferapn URI throws here, while the platform provider accepts it and
            // clears the preferred APN.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always a dir type, even for a single carrier or the preferred APN, where the platform
        // gives an item type.
        return "vnd.android.cursor.dir/telephony-carrier";
    }

    /** The subscription a preferapn URI names; the default subscription when it names none. */
    private static int subId(Uri uri) {
        return MATCHER.match(uri) == PREFERAPN_SUB ? Integer.parseInt(uri.getLastPathSegment())
                : SubscriptionManager.getDefaultSubscriptionId();
    }
}
