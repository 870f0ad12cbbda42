package com.zentavan.callrecordercore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The device's contacts in tests, which Robolectric lacks: one contact, found by its number or
 * lookup key, and in the list of contacts with numbers (as changed since any check); a column
 * reads as the id, the key, the number or else the name. No photos.
 */
public class DeviceContacts extends ContentProvider {
    private static String name, number, key;

    public static void install(String contactName, String contactNumber, String lookupKey) {
        name = contactName;
        number = contactNumber;
        key = lookupKey;
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        if (path.endsWith("photo"))
            return null;
        String[] columns = projection != null ? projection : new String[] {"display_name", "_id", "lookup", "data1"};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (path.contains(number) || path.contains(key) || (args != null && key.equals(args[0]))
                || (selection != null && selection.startsWith("has_phone_number"))) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns)
                row.add(column.equals("_id") ? "7" : column.equals("lookup") ? key
                        : column.equals("data1") || column.equals("number") ? number : name);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
