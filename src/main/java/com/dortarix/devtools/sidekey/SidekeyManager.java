package com.dortarix.devtools.sidekey;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Client of the device's side-key service, which publishes one row per key (name, id, value,
 * default_value, type) under content://com.dortarix.devtools.sidekey/keys. A device without the
 * service is not supported.
 */
public class SidekeyManager {
    public static final String AUTHORITY = "com.dortarix.devtools.sidekey";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/keys");

    private final Context context;

    public SidekeyManager(Context context) {
        this.context = context;
    }

    public static boolean isSupported(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        if (client == null) {
            return false;
        }
        client.close();
        return true;
    }

    public boolean isSupported() {
        return isSupported(context);
    }

    /** Every key with its current action; empty when the service is absent. */
    public SideKeyConfig[] getAll() {
        return query(null, null);
    }

    /** Every key set back to its default key code. */
    public SideKeyConfig[] getAllDefault() {
        SideKeyConfig[] configs = getAll();
        for (SideKeyConfig config : configs) {
            config.setDefault();
        }
        return configs;
    }

    /** The key with this id, or null. */
    public SideKeyConfig get(String id) {
        SideKeyConfig[] configs = query("id=?", new String[]{id});
        return configs.length > 0 ? configs[0] : null;
    }

    /** Stores the key's value and type; false when the service has no such key. */
    public boolean set(SideKeyConfig config) {
        ContentValues values = new ContentValues();
        values.put("value", config.getValue());
        values.put("type", config.getType());
        return context.getContentResolver().update(CONTENT_URI, values, "id=?", new String[]{config.getId()}) > 0;
    }

    private SideKeyConfig[] query(String selection, String[] args) {
        ArrayList<SideKeyConfig> configs = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(CONTENT_URI,
                new String[]{"name", "id", "value", "default_value", "type"}, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                configs.add(new SideKeyConfig(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4)));
            }
        }
        return configs.toArray(new SideKeyConfig[0]);
    }
}
