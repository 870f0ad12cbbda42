/*
 * Refreshes the contact names stored with recordings. collectContactsToUpdate queries phone
 * contacts and finds numbers whose contact name differs from the name on the first record of that
 * number. updateContactNames sets those names on the Recording objects and writes them through the
 * ContactNameSource; numbers still without a name get the number itself or the unknown string.
 * From API 18, only contacts changed since a per-suffix last check time are queried.
 */
package com.zentavan.callrecordercore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.device.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactNameUpdater
{
    /**
     * Rebuilt by each collectContactsToUpdate call and null before the first one; it maps each
     * phone number to the name on its first record in the list.
     */
    private HashMap<String, String> contactNames = null;
    /**
     * Appended to the "lastContactsCheckTime" preference key, so each suffix keeps its own check
     * time.
     */
    private String keySuffix;

    /**
     * Shared by all instances and guarded by stateLock: 0 at first, 1 before each name write, and
     * 3 once markUpdated runs after 1 or 2.
     */
    private static int state = 0;
    private static final Object stateLock = new Object();

    public ContactNameUpdater(String suffix) {
        keySuffix = suffix;
    }

    public void setState(int value) {
        synchronized (stateLock) {
            state = value;
        }
    }

    public void updateContactNames(Context context, ListCallbacks.ContactNameSource dataSource, List<Recording> list ) {
        HashMap<String, String> names = new HashMap<String, String>();
        collectContactsToUpdate(context, dataSource, names, list);

        for (Recording record : list ) {
            String key = record.getPhoneNumber();
            // Record numbers are matched by exact string against the separator-stripped contact
            // numbers collected below.
            if (names.containsKey(key)) {
                record.setContactName(names.get(key));
            }
        }

        if (!names.isEmpty()) {
            for (Map.Entry<String, String> entry : names.entrySet()) {
                // SQLiteException is not caught in this loop, so a failed write here ends the
                // method, unlike the loop below.
                setState(1);
                updateContactName(dataSource, entry.getKey(),entry.getValue());
            }
        }

        // Numbers whose first record has an empty name and that were not just named above are
        // written back with the number itself, or with the unknown string when the number is empty
        // too.
        if (!contactNames.isEmpty()) {
            for (Map.Entry<String, String> entry : contactNames.entrySet()) {
                if (entry.getValue().equals("") && !names.containsKey(entry.getKey())) {
                    setState(1);
                    try {
                        String name = entry.getKey().equals("") ? context.getResources().getString(R.string.unknown) : entry.getKey();
                        updateContactName(dataSource, entry.getKey(), name);
                    } catch (SQLiteException e) {
                        Log.e("RecordingAdapter", "Failed to update contact name", e);
                    }
                }
            }
        }
    }

    public static void updateContactName(ListCallbacks.ContactNameSource dataSource, String phone, String name) {
        if (dataSource != null) {
            dataSource.updateContactName(phone, name);
        } else {
            Logger.logDebug("ContactInfoTracker", "Failed to update contact name dataSource = null");
        }
    }

    public void cancelUpdates() {
    }

    public void markUpdated() {
        synchronized (stateLock) {
            // States 0 and 3 stay as they are.
            if (state == 1 || state == 2) {
                state = 3;
            }
        }
    }

    public boolean isEnabled() {
        return true;
    }

    private void collectContactsToUpdate(Context context,
                                         ListCallbacks.ContactNameSource contactNameSource,
                                         HashMap<String, String> names, List<Recording> list) {
        // With the default of 0, the first timestamp query returns every contact with a phone
        // number updated after the epoch.
        Long lastCheckTime = 0L;
        Uri contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String where = "";
        String[] proj = new String[] {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor contacts = null;

        if (supportsContactTimestamps()) {
            synchronized (AppSettings.lock) {
                lastCheckTime = ServiceUtil.getLongPref(context.getApplicationContext(), "lastContactsCheckTime" + keySuffix, 0L);
            }

            String[] selArgs = { "" + lastCheckTime };
            where = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " + ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";
            contacts = context.getApplicationContext().getContentResolver().query(contentUri, proj, where, selArgs, null);
        } else {
            // Between API 10 and 17 the query is limited to contacts with a phone number; at API
            // 10 or lower the selection stays empty.
            if (DeviceInfo.getSdkVersion() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                where = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
            }

            contacts = context.getApplicationContext().getContentResolver().query(contentUri, proj, where, null, null);
        }

        contactNames = new HashMap<String, String>();

        for (Recording record : list ) {
                String key = record.getPhoneNumber();
                String name = record.getContactName();
                // The first record of a number sets the name compared against; later records with
                // other names for that number are ignored.
                if (!contactNames.containsKey(key)) {
                    contactNames.put(key, name);
                }
        }

        if (contacts != null && contacts.getCount() != 0) {
            int nameIndex = contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int phoneIndex = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            contacts.moveToFirst();
            do {
                // stripSeparators drops formatting, so "555-0100" becomes "5550100" and only
                // matches a record stored as "5550100".
                String phone = PhoneNumberUtils.stripSeparators(contacts.getString(phoneIndex));
                String name = contacts.getString(nameIndex);

                // update only if contact name has been changed
                if ( contactNames.containsKey(phone) &&
                      name != null && !name.equals(contactNames.get(phone)) &&
                      !names.containsKey(phone) ) {
                    names.put(phone, name);
                }
            } while (contacts.moveToNext());

            contacts.close();
            Log.d("ContactInfoTracker", String.format("Contact in need for update: %d", names.size()));
        } else if (contacts != null) {
            contacts.close();
        }

        // The time is saved even when the query returned nothing; below API 18 saveLastCheckTime
        // writes nothing.
        saveLastCheckTime(context, System.currentTimeMillis());
    }

    private void saveLastCheckTime(Context context, long value) {
        if (supportsContactTimestamps()) {
            synchronized (AppSettings.lock) {
                ServiceUtil.setLongPref(context.getApplicationContext(),
                        "lastContactsCheckTime" + keySuffix, value);
            }
        }
    }

    /**
     * Writing 0 makes the next timestamp query on API 18 or later cover all contacts again.
     */
    public void resetLastCheckTime(Context context) {
        saveLastCheckTime(context, 0);
    }

    private boolean supportsContactTimestamps() {
        // JELLY_BEAN_MR2 is API 18, the level where CONTACT_LAST_UPDATED_TIMESTAMP is available.
        return DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

}
