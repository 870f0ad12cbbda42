/*
 * Converts between phone numbers, lookup keys, contact ids, display names and stored phone numbers
 * through ContactsContract queries. queryContactName is the phone-number lookup that
 * lookupContactKey, lookupContactId and isNameDifferent build on. lookupContactId chains it with
 * getContactId. Several results come back through StringBuilder out-parameters in addition to
 * return values.
 */
package com.zentavan.callrecordercore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Contact lookups through ContactsContract. When PermissionChecker.hasContactsPermission returns
 * false, each method returns 0, "", null or an empty list without querying.
 */
public class ContactsUtils {
    private static ContactInfo placeholderContact = new ContactInfo();
    private static ReentrantLock lookupLock = new ReentrantLock();

    /**
     * The lookup key found for the number is appended to builder and then passed to getContactId.
     * An empty key returns 0 without a second query.
     */
    public static long lookupContactId(Context context, String number, StringBuilder builder) {
        String lookupKey = lookupContactKey(context, number);
        if (builder != null) {
            // Appended rather than replaced, so text already in builder stays in front of the key.
            builder.append(lookupKey);
        }
        return lookupKey.isEmpty() ? 0 : getContactId(context, lookupKey, null);
    }

    public static String lookupContactKey(Context context, String number) {
        if (!PermissionChecker.hasContactsPermission(context)) return "";
        StringBuilder key = new StringBuilder();
        // Only the key out-parameter is requested; the returned name is dropped.
        queryContactName(context, number, key, null);
        return key.toString();
    }

    /**
     * Reads only the first matching row. lookupKey gets the lookup key and contactId gets the _ID,
     * or 0 if it doesn't parse. Returns the display name, never null, and "" for a null or empty
     * number.
     */
    public static String queryContactName(Context context, String number, StringBuilder lookupKey, StringBuilder contactId) {
        if ( !PermissionChecker.hasContactsPermission(context)) return "";
        if ( number == null) return "";
        if (number.length() == 0) return "";
        String contactName = "";

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        if (cr != null) {
            String[] projection = new String[]{ ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY };

            // Uri.encode escapes the number so characters such as '+' or '#' stay inside one path
            // segment; PhoneLookup matches by phone-number rules, not exact text.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            try {
                cursor = cr.query(uri, projection, null, null, null);
            } catch (IllegalArgumentException | SecurityException | SQLiteException e) {
                // A failed query leaves cursor null, so the method returns "".
                Log.e("ContactsUtils", "Can't query LocalContentResolver", e);
            }
        }

        if (cursor != null) {
            try {
                // Only the first matching row is read.
                if (cursor.moveToNext()) {
                    String key =
                            cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY));
                    if (lookupKey != null) {
                        lookupKey.append(key);
                    }
                    long id = 0;
                    try {
                        String idText = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                        id = Long.parseLong(idText);
                    } catch (NumberFormatException ex) {
                        Log.e("ContactsUtils", "String to Long  NumberFormatException", ex);
                    }

                    if (contactId != null) {
                        // When the _ID parse failed, "0" is appended.
                        contactId.append(id);
                    }

                    contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                // The finally block closes the cursor even when getColumnIndexOrThrow throws for a
                // missing column.
                cursor.close();
            }
        }
        // DISPLAY_NAME can be null in the row, so it is turned into "".
        if ( contactName == null) contactName = "";
        return contactName;
    }


    /**
     * Note the argument order: the lookup key becomes the name field and the display name becomes
     * the lookup key field. Returns null without permission or when the id is 0.
     */
    public static ContactInfo findContact(Context context, String lookupKey, StringBuilder idOut) {
        if ( !PermissionChecker.hasContactsPermission(context)) return null;

        StringBuilder displayName = new StringBuilder();
        long id = 0;
        try {
            // idOut must be non-null. Its whole content is parsed, so earlier text changes
            // the id or throws; a parse failure keeps the id at 0 and still returns a ContactInfo.
            idOut.append(getContactId(context, lookupKey, displayName));
            id = Long.parseLong(idOut.toString());
            if (id == 0) {
                return null;
            }
        } catch (NumberFormatException ex) {
            Log.e("RecordingSettings", "String to Long NumberFormatException", ex);
        }
        return new ContactInfo(lookupKey, id, displayName.toString());
    }


    public static long getContactId(Context context, String contactKey, StringBuilder contactName) {
        if ( !PermissionChecker.hasContactsPermission(context)) return 0;
        // The lookup-key URI resolves the key to the current contact row.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactKey);
        long contactId = 0;

        Cursor cursor = null;
        String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        try {
            cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
            if (cursor == null) {
                return 0;
            }
        } catch (SQLiteException | IllegalStateException e) {
            // Only these two exception types are caught here; others, such as SecurityException,
            // reach the caller.
            Log.e("ContactsUtils", "Can't query getContentResolver", e);
            return 0;
        }

        if (cursor.moveToNext()) {
            // Index 0 is _ID and index 1 is DISPLAY_NAME, matching the projection order.
            contactId = Long.parseLong(cursor.getString(0));
            String contactNameStr = cursor.getString(1);
            if (contactName != null) {
                contactName.append(contactNameStr);
            }
        }
        cursor.close();

        return contactId;
    }
    public static String getFirstPhoneNumber(Context context, String lookupKey) {
        String phoneNumber = "";
        if ( !PermissionChecker.hasContactsPermission(context)) return phoneNumber;

        // once set to true stops after the first row, so only one number is read.
        ArrayList<String> phoneNumbers = getPhoneNumbers(context, lookupKey, true);
        if (!phoneNumbers.isEmpty()) {
            phoneNumber = phoneNumbers.get(0);
        }
        return phoneNumber;
    }

    public static ArrayList<String> getPhoneNumbers(Context context, String lookupKey, boolean once) {
        ArrayList<String> numberList = new ArrayList<>();
        if ( !PermissionChecker.hasContactsPermission(context)) return numberList;

        // A null projection returns all columns; rows are matched by lookup key and come in the
        // provider's default order.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                    null,
                                                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?",
                                                    new String[] { lookupKey }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                numberList.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                if (once) {
                    break;
                }
            }
            cursor.close();
        }

        return numberList;
    }

    public static String getContactLookupKey(Context context, String contactId) {
        if ( !PermissionChecker.hasContactsPermission(context)) return "";

        String lookupKey = "";
        // contactId is appended as a path segment of the contacts URI.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
        // The key stays "" when no row matches.
        if (cursor.moveToNext()) {
            lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        }
        cursor.close();
        return lookupKey;
    }

    public static boolean isNameDifferent(Context context, String number) {
        if ( !PermissionChecker.hasContactsPermission(context)) return false;
        boolean isDifferent = false;
        String contactName = queryContactName(context, number, null, null);
        // True only for a non-empty name that differs from the number text; an unmatched number
        // gives "" and so false, as does a contact whose name is the number itself.
        if (contactName != null && contactName.length() > 0 && !contactName.equals(number)) {
            isDifferent =  true;
        }
        return isDifferent;
    }

}
