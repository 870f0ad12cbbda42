/*
 * Singleton RecordStore kept in the "contacts_to_record" table. getInstance builds it on the first
 * call and loads its entries, and peekInstance returns the current instance or null. Adding a
 * contact here takes it out of IgnoredContacts, and IgnoredContacts.onContactAction removes it
 * from this store in the same way.
 */
package com.zentavan.callrecordercore;

import android.content.Context;

import com.zxx.tonghualuying.R;

public class RecordedContacts extends RecordStore {

    private static RecordedContacts instance = null;

    public static RecordedContacts peekInstance() {
        return instance;
    }

    public static RecordedContacts getInstance(Context context) {
        if (null == instance) {
            instance = new RecordedContacts(context);
        }

        return instance;
    }

    private RecordedContacts(Context context) {
        setTableName("contacts_to_record");
        // Each store creates its own RecordingsManager from the given context.
        database = new RecordingsManager(context);
        reloadEntries(context);
    }

    /**
     * A known id asks for confirmation. A new id moves straight here from IgnoredContacts by key,
     * then the lists refresh.
     */
    @Override
    public void onContactAction(Context context, String contactKey, long id) {
        if (containsId(id)) {
            RecordingDetailsActivity.getInstance().showConfirmDialog( R.string.are_you_sure_dont_record_contact, contactKey, id);
        } else {
            // The contact is removed from IgnoredContacts by key before being added here, so it is
            // taken off the ignore list as it is added to this one.
            IgnoredContacts.getInstance(context).removeRecord(contactKey);
            addRecord(contactKey, id);
            // The lists refresh only after both stores have changed.
            RecordingDetailsActivity.getInstance().refreshLists();
        }
    }
}
