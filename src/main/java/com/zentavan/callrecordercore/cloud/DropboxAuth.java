package com.zentavan.callrecordercore.cloud;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;

import com.zentavan.callrecordercore.preferences.MainPreferencesActivity;
import com.zentavan.cloudstub.SignInActivity;

/**
 * Links the Dropbox account through the provider's sign-in page.
 */
public class DropboxAuth {

    public static void startAuthentication(Context context) {
        startAuth(context, "cloud.dropbox.login");
    }

    /**
     * Opens the sign-in page with the given action. The stored secret that asks for a new sign-in
     * (AppRestarter's auth dialog) is dropped, as the request is now answered.
     */
    public static void startAuth(Context context, String action) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("dropbox_auth_secret").commit();
        Intent intent = new Intent(context, SignInActivity.class);
        intent.setAction(action);
        context.startActivity(intent);
    }

    /**
     * Opens the cloud settings screen (the Dropbox link and the sync options).
     */
    public static void openSettings(Context context) {
        context.startActivity(new Intent(context, MainPreferencesActivity.class).putExtra("rootKey", "cloud_settings"));
    }
}
