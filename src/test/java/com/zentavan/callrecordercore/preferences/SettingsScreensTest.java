/*
 * Opens the settings activity and the About screen by the intents the app itself starts, then taps
 * preference rows with performClick and answers the dialogs they raise, checking stored
 * preferences, AppSettings state and the intents that follow. A settings screen is chosen by a
 * rootKey extra, and shown() reads the fragment in preferences_container after idling the looper
 * so pending transactions have committed. next() takes the oldest activity intent started on the
 * application and removes it, so tests read intents in the order the taps produced them.
 * fromDrawer, click and choose are public static so other test classes can call them.
 */
package com.zentavan.callrecordercore.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentavan.callrecorder.CallRecorderService;
import com.zentavan.callrecorder.MainActivity;
import com.zentavan.callrecordercore.AboutActivity;
import com.zentavan.callrecordercore.AppSettings;
import com.zentavan.callrecordercore.ServiceUtil;
import com.zentavan.callrecordercore.device.DeviceInfo;
import com.zxx.tonghualuying.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings screens and About, opened from their real starts and driven row by row as
 * the support library does on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The user has agreed on the intro, as the main screen needs. */
    @Before
    public void agreed() {
        ServiceUtil.setBoolPref(app, "user_agree_to_terms", true);
    }

    /**
     * Each sub-screen row is tapped, its fragment class and root key are checked, and back returns
     * to the root; the recording and cloud rows open MainPreferenceFragment again, distinguished
     * only by their root key.
     */
    @Test
    public void startPointsOpenSettingsAndItsSubScreens() {
        grantAll();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        // open() first asserts the started intent targets MainPreferencesActivity, then builds
        // that activity from it.
        PreferenceFragmentCompat f = open(next());
        assertTrue(f instanceof MainPreferenceFragment);
        String[] keys = {"player_settings", "newcall_settings", "shake_settings", "running_settings",
                "recording_settings", "cloud_settings"};
        Class<?>[] types = {PlayerPreferenceFragment.class, NewCallPreferenceFragment.class,
                ShakePreferenceFragment.class, RunningPreferenceFragment.class,
                MainPreferenceFragment.class, MainPreferenceFragment.class};
        for (int i = 0; i < keys.length; i++) {
            f.findPreference(keys[i]).performClick();
            ShadowLooper.idleMainLooper();
            PreferenceFragmentCompat sub = shown((MainPreferencesActivity) f.getActivity());
            assertEquals(types[i], sub.getClass());
            assertEquals(keys[i], sub.getPreferenceScreen().getKey());
            // Back pops the sub-screen, so the next iteration's findPreference runs on the root
            // fragment f again.
            f.getActivity().onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertTrue(open(next()) instanceof MainPreferenceFragment);
        // Only one intent is read after these two taps, and it must open the running screen.
        main.findViewById(R.id.welcomHeaderReadMore).performClick();
        main.findViewById(R.id.welcomHeaderExpLink).performClick();
        assertTrue(open(next()) instanceof RunningPreferenceFragment);
    }

    @Test
    public void mainScreenRows() {
        AppSettings.setServiceRun(app, true);
        PreferenceFragmentCompat f = open(new Intent(app, MainPreferencesActivity.class));
        TwoStatePreference run = (TwoStatePreference) f.findPreference("service_run");
        assertTrue(run.isChecked());
        // Turning the service off asks first: the switch stays checked until the positive button
        // is pressed, and only then are the preference and AppSettings both false.
        run.performClick();
        assertTrue(run.isChecked());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(run.isChecked());
        assertFalse(prefs().getBoolean("service_run", true));
        assertFalse(AppSettings.isServiceRun(app));

        click(f, "share_auto_call_recorder");
        // The share row starts a chooser that wraps the send intent, so the text is read from its
        // EXTRA_INTENT.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.zxx.tonghualuying"));

        click(f, "about");
        Intent aboutIntent = next();
        assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        // The version is read from the settings row's summary and must appear inside the About
        // screen's version text.
        String version = f.findPreference("app_version").getSummary().toString();
        assertFalse(version.isEmpty());
        assertEquals("Call Recorder", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains(version));

        click(f, "terms_of_use");
        assertTrue(next().getDataString().endsWith("/call-recorder-terms-of-use"));
        click(f, "privacy_policy");
        assertTrue(next().getDataString().endsWith("/call-recorder-privacy-policy"));

        click(f, "copy_device_info");
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
        String report = new DeviceInfo(app).buildReport();
        // the first line holds the time of the report
        assertEquals(report.substring(report.indexOf("\nDevice:")), copied.substring(copied.indexOf("\nDevice:")));

        click(f, "get_auto_call_recorder_pro_main");
        // The upsell row opens a confirmation dialog; only the positive answer starts the store
        // page of the pro package.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.zentavan.callrecorderpro", next().getDataString());

        click(f, "cloud_dropbox");
        assertEquals("cloud.dropbox.login", next().getAction());
    }

    @Test
    public void playerRows() {
        PreferenceFragmentCompat f = open(screen("player_settings"));
        TwoStatePreference external = (TwoStatePreference) f.findPreference("external_player");
        TwoStatePreference lowLevel = (TwoStatePreference) f.findPreference("player_low_level");
        lowLevel.performClick();
        assertEquals("player-custom", prefs().getString("audio-player-impl", ""));
        lowLevel.performClick();
        assertEquals("player-simple", prefs().getString("audio-player-impl", ""));
        external.performClick();
        assertFalse(external.isChecked());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(external.isChecked());
        assertTrue(prefs().getBoolean("external_player", false));
        assertFalse(lowLevel.isEnabled());
    }

    @Test
    public void newCallSwitchBroadcasts() {
        final List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, new IntentFilter("zentavan.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION"));
        PreferenceFragmentCompat f = open(screen("newcall_settings"));
        click(f, "newcall_status_notification");
        assertEquals(1, got.size());
        assertFalse(prefs().getBoolean("newcall_status_notification", true));
        assertFalse(f.findPreference("newcall_notification_caller_image").isEnabled());
    }

    @Test
    public void shakeSensitivityStoresValue() {
        PreferenceFragmentCompat f = open(screen("shake_settings"));
        click(f, "shake_sensitivity");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The seek bar is the first child of the dialog's custom view.
        SeekBar bar = (SeekBar) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        bar.setProgress(100);
        // setProgress does not simulate a drag, so the stop-tracking callback is called by hand;
        // with progress 100 it stores a shake_value of 3.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(3, prefs().getInt("shake_value", 0));
    }

    @Test
    public void runningRows() {
        PreferenceFragmentCompat f = open(screen("running_settings"));
        // Permissions are granted after the screen opens but before the tap, so the background row
        // can start the recording service.
        grantAll();
        click(f, "run_in_the_background");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallRecorderService.class.getName(), started.getComponent().getClassName());
        // Running the started intent through create and onStartCommand shows the service goes to
        // the foreground with a notification.
        CallRecorderService service = Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        click(f, "ignoring_battery_optimizations");
        Intent battery = next();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.zxx.tonghualuying", battery.getDataString());
    }

    @Test
    public void serviceRunCancelKeepsItAndTurningOnNeedsNoDialog() {
        AppSettings.setServiceRun(app, true);
        TwoStatePreference run = (TwoStatePreference) open(screen(null)).findPreference("service_run");
        run.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(run.isChecked());
        assertTrue(AppSettings.isServiceRun(app));

        AppSettings.setServiceRun(app, false);
        run = (TwoStatePreference) open(screen(null)).findPreference("service_run");
        assertFalse(run.isChecked());
        int dialogs = ShadowDialog.getShownDialogs().size();
        run.performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(run.isChecked());
        assertTrue(prefs().getBoolean("service_run", false));
        assertTrue(AppSettings.isServiceRun(app));
    }

    @Test
    public void proRunningLocksTheServiceSwitchUntilRemoved() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.zentavan.callrecorderpro";
        pro.firstInstallTime = 5;
        shadowOf(app.getPackageManager()).installPackage(pro);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // The running entry uses the service class name AppSettings derives for the pro package,
        // so the lookup finds it.
        running.service = new ComponentName(pro.packageName, AppSettings.getServiceClassName(pro.packageName));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        TwoStatePreference run = (TwoStatePreference) open(screen(null)).findPreference("service_run");
        assertFalse(run.isChecked());
        assertFalse(run.isEnabled());
        assertEquals(app.getString(R.string.disabled_because_pro_is_also_installed), run.getSummary());

        shadowOf(app.getPackageManager()).deletePackage(pro.packageName);
        run = (TwoStatePreference) open(screen(null)).findPreference("service_run");
        assertTrue(run.isChecked());
        assertTrue(run.isEnabled());
        assertTrue(AppSettings.isServiceRun(app));
    }

    @Test
    public void externalPlayerCancelAndOffReenableLowLevel() {
        PreferenceFragmentCompat f = open(screen("player_settings"));
        TwoStatePreference external = (TwoStatePreference) f.findPreference("external_player");
        external.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(external.isChecked());
        assertTrue(f.findPreference("player_low_level").isEnabled());

        prefs().edit().putBoolean("external_player", true).commit();
        f = open(screen("player_settings"));
        assertFalse(f.findPreference("player_low_level").isEnabled());
        click(f, "external_player");
        assertFalse(prefs().getBoolean("external_player", true));
        assertTrue(f.findPreference("player_low_level").isEnabled());
    }

    @Test
    public void shakeSwitchGatesSensitivityAndProItemPrompts() {
        PreferenceFragmentCompat f = open(screen("shake_settings"));
        click(f, "shake_enable");
        assertTrue(f.findPreference("shake_sensitivity").isEnabled());
        click(f, "shake_enable");
        assertFalse(f.findPreference("shake_sensitivity").isEnabled());
        click(f, "get_auto_call_recorder_pro");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.zentavan.callrecorderpro", next().getDataString());
    }

    @Test
    public void exemptAppGetsTheListAndAutostartOnlyOnItsDevices() {
        assertNull(open(screen("running_settings")).findPreference("autostart_settings"));

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowBuild.setBrand("FNZFHATO_NTO_MODE");
        PreferenceFragmentCompat f = open(screen("running_settings"));
        assertTrue(((TwoStatePreference) f.findPreference("ignoring_battery_optimizations")).isChecked());
        click(f, "ignoring_battery_optimizations");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, next().getAction());
        click(f, "autostart_settings");
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, next().getAction());
    }

    @Test
    public void defaultsAppliedAtFirstStart() {
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences p = prefs();
        assertEquals("0", p.getString("default_mode", null));
        assertEquals("100", p.getString("inbox_max_rec_limit", null));
        assertEquals("1", p.getString("file_type", null));
        assertTrue(p.getBoolean("service_run", false));
    }

    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * A null rootKey opens the root screen, which holds service_run.
     */
    private Intent screen(String rootKey) {
        return new Intent(app, MainPreferencesActivity.class).putExtra("rootKey", rootKey);
    }

    private PreferenceFragmentCompat open(Intent intent) {
        assertEquals(MainPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        return shown(Robolectric.buildActivity(MainPreferencesActivity.class, intent).setup().get());
    }

    /** Opens the settings that a drawer item of the main screen starts, then the given sub-screens. */
    public static PreferenceFragmentCompat fromDrawer(MainActivity main, int item, String... screens) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class,
                shadowOf(main.getApplication()).getNextStartedActivity()).setup().get();
        for (String key : screens)
            click(shown(settings), key);
        return shown(settings);
    }

    /**
     * Idles first so fragment transactions from setup or a row tap have committed before the
     * container is read.
     */
    private static PreferenceFragmentCompat shown(MainPreferencesActivity activity) {
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.preferences_container);
    }

    public static void click(PreferenceFragmentCompat f, String key) {
        f.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a list row, then the entry at that position in the dialog it opens. */
    public static void choose(PreferenceFragmentCompat f, String key, int entry) {
        click(f, key);
        // The list dialog is found by the support library's preference dialog tag;
        // performItemClick gets the entry as both position and id.
        DialogFragment dialog = (DialogFragment) f.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getListView().performItemClick(null, entry, entry);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Presses a button on the latest framework AlertDialog, then idles so the dialog's listener
     * results take effect.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the oldest started activity intent not yet read, or null when none is left.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The default shared preferences, where the preference rows keep their values.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
