/*
 * Singleton RecordStore kept in the "contacts_to_autosave" table. getInstance builds it on the
 * first call and loads its entries, while peekInstance returns null until then. A contact action
 * here changes nothing itself; it only opens a confirmation dialog in RecordingDetailsActivity.
 */
package com.zentavan.callrecordercore;

import android.content.Context;

import com.zxx.tonghualuying.R;

public class AutoSaveContacts extends RecordStore {

    private static AutoSaveContacts instance = null;

    public static AutoSaveContacts peekInstance() {
        return instance;
    }

    public static AutoSaveContacts getInstance(Context context) {
        if (null == instance) {
            instance = new AutoSaveContacts(context);
        }

        return instance;
    }

    private AutoSaveContacts(Context context) {
        setTableName("contacts_to_autosave");
        database = new RecordingsManager(context);
        reloadEntries(context);
    }

    @Override
    public void onContactAction(Context context, String contactKey, long id) {
        // A stored id gets the question about no longer auto-saving, a new id the question about
        // auto-saving; key and id go on to the dialog either way.
        if (containsId(id)) {
            RecordingDetailsActivity.getInstance().showConfirmDialog(
                    R.string.are_you_sure_dont_save_contact, contactKey, id);
        } else {
            RecordingDetailsActivity.getInstance().showConfirmDialog(
                    R.string.are_you_sure_save_contact, contactKey, id);
        }
    }
}
