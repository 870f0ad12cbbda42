package com.zentavan.callrecordercore;

import android.content.Context;

import com.zxx.tonghualuying.R;

/**
 * Singleton over contacts_to_ignore. peekInstance never creates it.
 */
public class IgnoredContacts extends RecordStore {

    private static IgnoredContacts instance = null;

    //additional accessor to get instance without creation
    public static IgnoredContacts peekInstance() {
        return instance;
    }

    public static IgnoredContacts getInstance(Context context) {
        if (null == instance) {
            instance = new IgnoredContacts(context);
        }
        return instance;
    }

    private IgnoredContacts(Context context) {
        setTableName("contacts_to_ignore");
        database = new RecordingsManager(context);
        reloadEntries(context);
    }

    /**
     * An id already present is added again and removed from RecordedContacts by key, with no
     * prompt. A new id needs confirmation.
     */
    @Override
    public void onContactAction(Context context, String contactKey, long id) {
        if (containsId(id)) {
            addRecord(contactKey, id);
            RecordedContacts.getInstance(context).removeRecord(contactKey);
            RecordingDetailsActivity.getInstance().refreshLists();
        } else {
            RecordingDetailsActivity.getInstance().showConfirmDialog(
                    R.string.are_you_sure_dont_record_contact, contactKey, id);
        }
    }
}
