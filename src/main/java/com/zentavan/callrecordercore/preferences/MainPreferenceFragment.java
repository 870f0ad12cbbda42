/*
 * Runs the top-level settings screen. When the screen is built, it sets the automatic-recording
 * switch from the stored service state and pro state. When a value changes, it is passed on to the
 * running service or to AppSettings. Row clicks go to a store page, app sharing, cloud sign-in, a
 * restart, the about screen, web pages or a copy of device info. Turning the switch off takes two
 * steps: onPreferenceChange rejects the change and opens a dialog, and only the dialog's Yes
 * button unchecks the switch and stores the new state.
 */
package com.zentavan.callrecordercore.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.AboutActivity;
import com.zentavan.callrecordercore.AppSettings;
import com.zentavan.callrecordercore.AppRestarter;
import com.zentavan.callrecordercore.CallSettings;
import com.zentavan.callrecordercore.RecordingNotification;
import com.zentavan.callrecordercore.ServiceUtil;
import com.zentavan.callrecordercore.cloud.DropboxAuth;

public class MainPreferenceFragment extends BasePreferenceFragment {


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // prefKey is read only after the base handler has run, and each branch below depends on
        // it.
        super.onPreferenceChange(preference, newValue);

        result = true;
        // Every change is forwarded, whatever the key, so notifyValueChanged itself decides which
        // keys matter.
        notifyValueChanged(prefKey, newValue.toString());

        // If the service is running, the user is turning it off. Returning false keeps the switch
        // checked until the confirmation dialog settles it. Turning it on needs no confirmation,
        // so it is stored at once.
        if (prefKey.equals("service_run")) {
            if (AppSettings.isServiceRun(getActivity().getBaseContext())) {
                result = false;
                showConfirmDialog(DialogType.servicerun);
            } else {
                AppSettings.setServiceRun(getActivity().getBaseContext(), true);
                // The recording notification is refreshed after the new service state is stored.
                RecordingNotification.getInstance(getActivity().getBaseContext()).onCallStopped();
            }
        }

        return result;

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Clicks are always reported as unhandled (false), so the framework's default click
        // handling still runs for every row.
        super.onPreferenceClick(preference);

        if (prefKey.contains("get_auto_call_recorder_pro")) {
            AppSettings.showConfirmDialogById(getActivity(), R.string.redirect_to_google_play, "market://details?id=com.zentavan.callrecorderpro");

        } else if (prefKey.equals("share_auto_call_recorder")) {
            shareApp(getActivity());

        } else if (prefKey.equals("cloud_dropbox")) {
            DropboxAuth.startAuthentication(getActivity());

        } else if (prefKey.equals(new String(AppSettings.encodedKeyThree))) {
            try {
                // The order matters: the main activity is started and AppRestarter.restart() runs
                // before this activity finishes. Any exception is caught, and the screen then
                // stays open.
                Intent intent = ServiceUtil.getMainActivityIntent(getActivity());
                ServiceUtil.startActivitySafely(context, intent, "MainPreferenceFragment");
                AppRestarter.restart();
                getActivity().finish();
            } catch (Exception e) {

            }
        } else if (prefKey.equals("about")) {
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            ServiceUtil.startActivitySafely(context, intent, "MainPreferenceFragment");

        } else if (prefKey.equals("terms_of_use")) {
            openWebPage("call-recorder-terms-of-use");
        } else if (prefKey.equals("privacy_policy")) {
            // The privacy page differs between builds with pro features and builds without them.
            openWebPage(AppSettings.hasProFeatures ? "call-recorder-pro-privacy-policy" : "call-recorder-privacy-policy");
        } else if (prefKey.equals("copy_device_info")) {
            ServiceUtil.copyDeviceInfo(getActivity());
        }


        return false;
    }

    /**
     * Puts the given page slug into a fixed site address and opens it with ACTION_VIEW through
     * startActivitySafely.
     */
    private void openWebPage(String url) {
        String uri = String.format("https://www.vendor.example/%s", url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ServiceUtil.startActivitySafely(context, intent, "MainPreferenceFragment");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The recording and cloud screens (a root key) hold none of the rows below.
        if (rootKey != null)
            return;

        // While the trial prompt is still needed, the switch keeps its stored checked state and
        // enabled state. Otherwise, AppSettings.syncProState decides whether the pro app takes
        // over recording.
        if (!AppSettings.isTrialPromptNeeded(getActivity())) {
            // With pro also present, the switch is forced off, disabled and given an explanatory
            // summary, so both apps do not record.
            if (AppSettings.syncProState(getActivity().getBaseContext())) {
                ((TwoStatePreference)preferenceManager.findPreference("service_run")).setChecked(false);
                preferenceManager.findPreference("service_run").setEnabled(false);
                preferenceManager.findPreference("service_run").setSummary(getResources().getString(R.string.disabled_because_pro_is_also_installed));
            } else {
                // The switch is only set to checked here, never unchecked, so an unchecked stored
                // state stays as it is.
                if (AppSettings.isServiceRun(getActivity().getBaseContext()))
                    ((TwoStatePreference)preferenceManager.findPreference("service_run")).setChecked(true);
                preferenceManager.findPreference("service_run").setEnabled(true);
            }

        }
        // The listeners are attached whether or not the trial branch above ran.
        preferenceManager.findPreference("service_run").setOnPreferenceChangeListener(this);
        preferenceManager.findPreference("copy_device_info").setOnPreferenceClickListener(this);
        String version = "";
        try {
            // If the package lookup fails, the summary stays an empty string.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        preferenceManager.findPreference("app_version").setSummary(version);
    }


    /**
     * A running service reloads its recording rules on these broadcasts; the cloud settings keep
     * AppSettings' cache. The other rows are read when they are used.
     */
    @Override
    protected void notifyValueChanged(String key, String newValue) {
        if (key.equals("default_mode"))
            ServiceUtil.sendLocalBroadcast(context, new Intent("zentavan.callrecorder.custom.intent.DEFAULT.MODE"));
        else if (key.equals("auto_speaker"))
            ServiceUtil.sendLocalBroadcast(context, new Intent("zentavan.callrecorder.custom.intent.SPEAKER"));
        else if (key.equals("manual_controls"))
            CallSettings.notifySettingsUpdate(context);
        else if (key.equals("sync_cloud_wifi_only"))
            AppSettings.setSyncWifiOnly(context, Boolean.parseBoolean(newValue));
        else if (key.equals("auto_save_to_cloud_pro"))
            AppSettings.setAutoSaveToCloud(context, Boolean.parseBoolean(newValue));
    }

    /**
     * Static and driven only by the given Context, so it can be called without this fragment.
     */
    public static void shareApp(Context c) {

        Resources resources = c.getResources();

        String mimeType = null;

        String fileExtension = "txt";
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // The MIME type comes from the platform's mapping for the txt extension rather than a
        // fixed string.
        mimeType = mime.getMimeTypeFromExtension(fileExtension);

        Intent share = new Intent(Intent.ACTION_SEND);
        String subject = resources.getString(
                AppSettings.hasProFeatures
                        ? R.string.share_app_msg_subject_pro
                        : R.string.share_app_msg_subject);
        // The store link is built from AppSettings.resolvePackageName and passed as the format
        // argument for the localized message body.
        String message = String.format(resources.getString(
                AppSettings.hasProFeatures
                        ? R.string.share_app_msg_body_pro
                        : R.string.share_app_msg_body
                        ),
                "http://market.android.com/details?id=" + AppSettings.resolvePackageName(c)
                );

        share.setType(mimeType);
        // A subject or message that is empty is left out of the intent rather than sent as an
        // empty extra.
        if (subject != null && !subject.equals("")) {
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (message != null && !message.equals("")) {
            share.putExtra(Intent.EXTRA_TEXT, message);
        }

        // Any exception from opening the chooser becomes a long toast that suggests an external
        // program.
        try {
            c.startActivity(Intent.createChooser(share, resources.getString(R.string.share_recording)));
        } catch (Exception e) {
            Toast.makeText(c, resources.getString(R.string.failed_to_share) + "!\n"
                + resources.getString(R.string.please_use_external_program), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    protected void showConfirmDialog(DialogType dialogType) {

        // A new builder is made on each call, so each dialog reflects the dialog type it was
        // given.
        dialogBuilder = new AlertDialog.Builder(getActivity());

        switch (dialogType) {

            case servicerun:
                dialogMessage = resources.getString(R.string.are_you_sure_turn_off_automatic_recording);
                break;

        }


        // The dialog cannot be cancelled, so the user must press Yes or Cancel.
        dialogBuilder.setMessage(dialogMessage).setCancelable(false).setPositiveButton(resources.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (dialogType) {

                            case servicerun:
                                ((TwoStatePreference) preferenceManager.findPreference("service_run")).setChecked(false);
                                AppSettings.setServiceRun(getActivity().getBaseContext(), false);
                                RecordingNotification.getInstance(getActivity().getBaseContext()).onCallStopped();
                                break;

                        }
                    }
                }
        );

        dialogBuilder.setNegativeButton(resources.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        switch (dialogType) {

                            case servicerun:
                                // Cancel leaves the switch checked, because the change was
                                // rejected, and only refreshes the notification.
                                RecordingNotification.getInstance(getActivity().getBaseContext()).onCallStopped();
                                break;

                        }
                    }
                }
        );

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

    }
}
