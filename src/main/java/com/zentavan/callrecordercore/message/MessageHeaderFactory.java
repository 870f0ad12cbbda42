/*
 * Turns a message id into a configured header, and the same id is used as that header's priority.
 * Any id without a case returns null. Each expandable header goes through filterVisible, so the
 * factory also returns null once that header's show counter is used up or was reset by closing.
 * Error and multiselect headers are returned without that check.
 */
package com.zentavan.callrecordercore.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.FlagStore;
import com.zentavan.callrecordercore.ServiceUtil;

public class MessageHeaderFactory {

    private Context context;
    private Activity activity = null;

    public MessageHeaderFactory(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    public MessageHeaderBase createMessage(int id) {
        MessageHeaderBase ret = null;
        // Only case 40 reads these preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        ExpandableMessageHeader expandable;
        switch(id) {
            case 1:
                ErrorMessageHeader error =
                    new ErrorMessageHeader(activity, id, R.string.disabled_because_pro_is_also_installed, R.string.pro_version);
                // getLaunchIntentForPackage returns null when that package has no launch intent.
                error.setIntent(context.getPackageManager().getLaunchIntentForPackage("com.zentavan.callrecorderpro"));
                ret = error;
                break;
            case 5:
                // No intent or fallback listener is attached in this case.
                ret = new ErrorMessageHeader(activity, id, R.string.permission_missing_for_recording, R.string.grant_permissions);
                break;
            case 10:
                expandable =
                    new ExpandableMessageHeader(activity, id,
                        context.getResources().getString(R.string.bat_optimization_msg_short),
                        context.getResources().getString(R.string.bat_optimization_summary),
                        context.getResources().getString(R.string.how_to_fix)
                    );
                // Level 1 selects the warning colour.
                expandable.setLevel(1);
                // Cases 10 and 20 share this key, so they also share one counter, and showing or
                // closing either one uses up both.
                expandable.setVisibilityKey("bat-optimization-message-visible");
                expandable.setLink(R.string.running_settings, new Intent(ServiceUtil.getRunningIntent(context)));
                ret = filterVisible(expandable);
                break;
            case 20:
                expandable =
                    new ExpandableMessageHeader(activity, id,
                        context.getResources().getString(R.string.bat_optimization_msg_short),
                        context.getResources().getString(R.string.bat_optimization_msg_huawei),
                        context.getResources().getString(R.string.read_more)
                    );
                expandable.setLevel(1);
                expandable.setVisibilityKey("bat-optimization-message-visible");
                expandable.setLink(R.string.bat_optimization_msg_settings_link, new Intent(Settings.ACTION_SETTINGS));
                ret = filterVisible(expandable);
                break;
            case 30:
                ret = new MultiselectMessageHeader(activity, id);
                // Marking it dismissed makes isHiddenWhenEmpty return true for this hint.
                ret.setDismissed(true);
                break;
            case 40:
                // The limit is stored as a string; when it is unset, "100" fills the placeholder
                // in both texts.
                String size = preferences.getString("inbox_max_rec_limit", "100");
                expandable =
                    new ExpandableMessageHeader(activity, id,
                        String.format(context.getResources().getString(R.string.welcome_list_header_inbox_size), size),
                        String.format(context.getResources().getString(R.string.welcome_list_header_expand), size),
                        context.getResources().getString(R.string.read_more)
                    );
                // The key carries FlagStore.VERSION, so a different VERSION gives a new key and a
                // fresh counter; for example, 7 gives "welcom_header7".
                expandable.setVisibilityKey(String.format("welcom_header%d", FlagStore.VERSION));
                ret = filterVisible(expandable);
                break;
            case 50:
                expandable =
                    new ExpandableMessageHeader(activity, id,
                        context.getResources().getString(R.string.welcome_list_header_bluetooth),
                        context.getResources().getString(R.string.welcome_list_header_expand_bluetooth),
                        context.getResources().getString(R.string.read_more)
                    );
                expandable.setVisibilityKey("bluetooth_message_flag");
                ret = filterVisible(expandable);
                break;
            case 60:
                expandable =
                    new ExpandableMessageHeader(activity, id,
                        context.getResources().getString(R.string.wifi_calling_message),
                        "",
                        ""
                    );
                expandable.setVisibilityKey("usr_msg_wifi_calling_visible");
                expandable.setLevel(1);
                ret = filterVisible(expandable);
                break;
        }
        return ret;
    }

    private MessageHeaderBase filterVisible(ExpandableMessageHeader header) {
        // Returning null tells the caller to leave this header out.
        if (header.shouldShow())
            return header;
        return null;
    }
}
