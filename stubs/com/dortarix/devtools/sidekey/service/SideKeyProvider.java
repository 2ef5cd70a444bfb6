/*
 * Stand-in for the device's side-key service (authority com.dortarix.devtools.sidekey): keeps one
 * row per side key (name, id, value, default_value, type) while the device runs; update sets a
 * key's value and type by "id=?". Keys start at their default key code (type 1). The start and
 * the tests register it for a device model that has the service.
 */
package com.dortarix.devtools.sidekey.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SideKeyProvider extends ContentProvider {
    private static final String[] COLUMNS = {"name", "id", "value", "default_value", "type"};
    private final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        key("Left scan", "ScanLeft", "-3");
        key("Right scan", "ScanRight", "-3");
        key("Volume up", "VolumeUp", "24");
        key("Volume down", "VolumeDown", "25");
        key("F1", "F1", "131");
        key("F2", "F2", "132");
        return true;
    }

    private void key(String name, String id, String defaultValue) {
        rows.add(new Object[]{name, id, defaultValue, defaultValue, 1});
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : select(selectionArgs)) {
            Object[] out = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                out[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
            }
            cursor.addRow(out);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Object[]> selected = select(selectionArgs);
        for (Object[] row : selected) {
            row[2] = values.getAsString("value");
            row[4] = values.getAsInteger("type");
        }
        return selected.size();
    }

    /** Rows whose id is the one selection argument ("id=?"), or all rows without one. */
    private List<Object[]> select(String[] selectionArgs) {
        List<Object[]> selected = new ArrayList<>();
        for (Object[] row : rows) {
            if (selectionArgs == null || row[1].equals(selectionArgs[0])) {
                selected.add(row);
            }
        }
        return selected;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The side keys are fixed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The side keys are fixed");
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/sidekey";
    }
}
