/*
 * Robolectric tests of the home-screen widget's counts and taps, the UtilsIntentService actions,
 * the contact-table upgrade at app start, the rate prompt, linking a cloud account, SyncService
 * uploads into a local cloud-store folder, and cloud deletes. setUp selects Wi-Fi and clears a
 * cached static. It also gives AppWidgetManager a proxy service that turns provider-wide updates
 * into per-id updates, and counts the service's finished broadcasts. run() drains started services
 * and calls onHandleIntent synchronously. For UtilsIntentService it checks that each intent sends
 * exactly one finished broadcast. joinWorkers waits for the threads a step starts.
 */
package com.zentavan.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zentavan.callrecorder.MainActivity;
import com.zentavan.callrecorder.widget.CallRecorderWidgetProvider;
import com.zentavan.callrecordercore.cloud.SyncService;
import com.zentavan.callrecordercore.preferences.MainPreferencesActivity;
import com.zentavan.callrecordercore.preferences.SettingsScreensTest;
import com.zentavan.cloudstub.SignInActivity;
import com.zxx.tonghualuying.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The home-screen widget, UtilsIntentService actions 1, 5, 8 and 10,
 * StartupTask, AppRater; linking the cloud account, SyncService and deleting from the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetAndCloudTest {
    private Application app;
    private AppWidgetManager widgets;
    private File store;
    /**
     * Number of finished broadcasts received; run() compares it before and after each
     * UtilsIntentService intent.
     */
    private int finished;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The user has agreed on the intro, as the main screen needs.
        ServiceUtil.setBoolPref(app, "user_agree_to_terms", true);
        // Folder the tests read to see which files SyncService uploaded.
        store = new File(app.getFilesDir(), "cloud-store");
        network(ConnectivityManager.TYPE_WIFI);
        // AppSettings keeps the Wi-Fi-only setting in a static, which outlives a test in the sandbox.
        ReflectionHelpers.setStaticField(AppSettings.class, "cachedSyncWifiOnly", null);
        widgets = AppWidgetManager.getInstance(app);
        // The system's widget service, which Robolectric lacks for updates by provider.
        Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        // Only updateAppWidgetProvider is handled: it is forwarded to updateAppWidget for every
        // widget id of that provider, so the shadow views update. Every other method does nothing
        // and returns null.
        ReflectionHelpers.setField(widgets, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[] {service}, (proxy, method, args) -> {
                    if (method.getName().equals("updateAppWidgetProvider"))
                        widgets.updateAppWidget(widgets.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
                    return null;
                }));
        // Counts each finished broadcast sent by UtilsIntentService through the local broadcast
        // manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished++;
            }
        }, new IntentFilter("com.zentavan.broadcast.utils_intent_service.finished"));
    }

    @Test
    public void widgetShowsTheCountsAndOpensTheTabs() throws Exception {
        // Two inbox recordings and one saved recording give the widget counts 2 and 1.
        add("a", 0, false);
        add("b", 0, false);
        add("c", 0, true);
        int id = shadowOf(widgets).createWidget(CallRecorderWidgetProvider.class, R.layout.widget_layout);
        // Creating the widget queues exactly one service intent, with action 1.
        assertEquals(Arrays.asList(1), run(UtilsIntentService.class));
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Inbox\n2", text(widget, R.id.widgetInboxText));
        assertEquals("Saved\n1", text(widget, R.id.widgetSavedText));

        // Each tap starts MainActivity, which is built and read for the page it opened on: inbox
        // on page 0, saved on page 1.
        assertEquals(0, tab(open(widget, R.id.widgetInboxText)));
        assertEquals(1, tab(open(widget, R.id.widgetSavedText)));
        MainActivity search = open(widget, R.id.widgetSearchIcon);
        assertEquals(1, tab(search));
        // The search icon opens the saved page with the search box already expanded.
        assertTrue(menu(search).findItem(R.id.action_search).isActionViewExpanded());
    }

    @Test
    public void notificationSaveMovesTheRecordingToSaved() throws Exception {
        int rec = add("a", 0, false);
        int id = shadowOf(widgets).createWidget(CallRecorderWidgetProvider.class, R.layout.widget_layout);
        app.startService(new Intent(app, UtilsIntentService.class).putExtra("action", 5).putExtra("rec-id", rec));
        // The widget's own action 1 is still queued first, so the drained actions are [1, 5].
        // Afterwards the recording counts as saved.
        assertEquals(Arrays.asList(1, 5), run(UtilsIntentService.class));
        assertEquals("Inbox\n0", text(shadowOf(widgets).getViewFor(id), R.id.widgetInboxText));
        assertEquals("Saved\n1", text(shadowOf(widgets).getViewFor(id), R.id.widgetSavedText));
    }

    @Test
    public void contactTableUpgradeRunsOnceFromTheAppStart() {
        // The fresh install of this test's app start had nothing to upgrade.
        assertEquals(Arrays.asList(), run(UtilsIntentService.class));
        // An install from before lookup keys: the flags are unset and a row holds only an id.
        for (String t : new String[] {"ignore", "record", "auto-save"})
            ServiceUtil.setBoolPref(app, "db-upgrade-contacts-to-" + t + "-flag", false);
        SQLiteDatabase db = app.openOrCreateDatabase("recordings.db", 0, null);
        // A row that has a contact id but no lookup key.
        db.execSQL("INSERT INTO contacts_to_ignore(contact_id) VALUES(42)");

        // The app start queues action 8 once for the upgrade.
        new CallRecorderAppInitializer().initializeApp(app);
        assertEquals(Arrays.asList(8), run(UtilsIntentService.class));
        // No contact has id 42 any more, so no lookup key replaces its row.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "contacts_to_ignore"));
        db.close();
        // The upgrade leaves the flags set, so a second start queues nothing.
        new CallRecorderAppInitializer().initializeApp(app);
        assertEquals(Arrays.asList(), run(UtilsIntentService.class));
    }

    @Test
    public void mainScreenStartRunsStartupTaskAndTheVoiceCallCheck() throws Exception {
        int id = shadowOf(widgets).createWidget(CallRecorderWidgetProvider.class, R.layout.widget_layout);
        // Drains the widget's action 1, so the later check sees only what the main screen queues.
        run(UtilsIntentService.class);
        add("a", 0, false);
        // Set before the main screen starts; with it, the start then queues action 10.
        ServiceUtil.setBoolPref(app, "automatic_configuration_switch", true);
        // StartupTask runs on a worker thread. Joining it, then idling, lets the widget show the
        // new count.
        joinWorkers(() -> Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals("Inbox\n1", text(shadowOf(widgets).getViewFor(id), R.id.widgetInboxText));

        assertTrue(run(UtilsIntentService.class).contains(10));
        assertTrue(ServiceUtil.getBoolPref(app, "audio-source-voice-call-test-done-presets", false));
        assertFalse(ServiceUtil.getBoolPref(app, "audio-source-voice-call-test-done", false));
    }

    @Test
    public void rateDialogShowsOnceTheCounterReachesTheThreshold() {
        // A counter of 400 reaches the threshold, so the first start shows the rate prompt.
        ServiceUtil.setIntPref(app, "rate_counter", 400);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(rateDialogShown());
        // The first prompt moves the threshold on to 1400.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(rateDialogShown());
    }

    @Test
    public void linkingFromTheDrawerShowsRefreshWhichSyncs() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Refresh stays hidden until an account is linked.
        assertFalse(menu(main.get()).findItem(R.id.action_sync).isVisible());
        ((NavigationView) main.get().findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.drawer_cloud_settings, 0);
        MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.preferences_container))
                .findPreference("cloud_dropbox").performClick();
        signIn();

        // Pausing and resuming makes the main screen rebuild its menu with Refresh shown.
        main.pause().resume();
        idleMainLooper();
        assertTrue(menu(main.get()).findItem(R.id.action_sync).isVisible());
        menu(main.get()).performIdentifierAction(R.id.action_sync, 0);
        // Refresh queues one SyncService intent with action 1.
        assertEquals(Arrays.asList(1), run(SyncService.class));
    }

    @Test
    public void authDialogOpensTheSignInOnce() {
        // A stored secret makes the main screen show the auth dialog at start. The dialog's
        // positive button opens the sign-in page, and linking clears the secret to an empty
        // string.
        ServiceUtil.setStringPref(app, "dropbox_auth_secret", "expired");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Cloud Auth Dialog"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        signIn();
        assertEquals("", ServiceUtil.getStringPref(app, "dropbox_auth_secret", ""));
    }

    @Test
    public void savedToTheCloudFromTheListThenDeletedLocallyAndFromTheCloud() throws Exception {
        int id = add("rec1.wav", 0, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        idleMainLooper();
        ListCallbacks list = (ListCallbacks) main.get().getSupportFragmentManager().getFragments().get(1);
        // Before linking, action-mode item 3 is hidden.
        assertFalse(selectAll(main.get(), list).findItem(3).isVisible());

        SignInActivity.link(app);
        main.pause().resume();
        idleMainLooper();
        // Item 3 with the dialog's neutral button runs on a worker thread. Once joined, the row
        // shows the syncing icon.
        joinWorkers(() -> {
            selectAll(main.get(), list).performIdentifierAction(3, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idleMainLooper();
        });
        assertEquals(R.drawable.ic_cloud_syncing, cloudIcon(list));
        run(SyncService.class);
        // The upload writes the recording and a .json file beside it.
        assertEquals("[rec1.wav, rec1.wav.json]", sorted(store.list()));
        assertEquals(R.drawable.ic_cloud_pinned, cloudIcon(list));

        // A local-only delete removes the device file but leaves both cloud files, and the row's
        // icon changes back.
        delete(main.get(), list, true);
        assertFalse(new File(app.getFilesDir(), "rec1.wav").exists());
        assertEquals(2, store.list().length);
        assertEquals(R.drawable.ic_cloud, cloudIcon(list));
        // A full delete empties the store and removes the recording's row from the database.
        delete(main.get(), list, false);
        assertEquals(0, store.list().length);
        assertNull(manager().getRecording(id));
    }

    @Test
    public void leavingTheListWhileItsCloudSaveOrDeleteRunsCrashesNothing() throws Exception {
        SignInActivity.link(app);
        List<Throwable> crashes = new ArrayList<Throwable>();
        // Keeps the previous handler so it can be restored after the loop.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Delete a recording in the cloud, then save one to the cloud.
        for (int item : new int[] {0, 3}) {
            // Item 0 uses a recording at location 2, which has cloud paths; item 3 uses one at
            // location 0.
            int id = add("rec.wav", item == 0 ? 2 : 0, true);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            ((TabLayout) main.get().findViewById(R.id.sliding_tabs)).getTabAt(1).select();
            idleMainLooper();
            ListCallbacks list = (ListCallbacks) main.get().getSupportFragmentManager().getFragments().get(1);
            // Holding the activity's database object makes the worker block on it. The loop waits
            // up to 5 s for a Thread- thread to be BLOCKED, then destroys the screen before
            // releasing the lock.
            Object database = ReflectionHelpers.getField(main.get(), "database");
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            // The screen is closed while the worker saves or deletes (waits for the database).
            joinWorkers(() -> {
                synchronized (database) {
                    selectAll(main.get(), list).performIdentifierAction(item, 0);
                    if (item == 3)
                        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                    else
                        ShadowDialog.getLatestDialog().findViewById(R.id.cloudConfirmButton).performClick();
                    idleMainLooper();
                    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && Thread.getAllStackTraces()
                            .keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-") && t.getState() == Thread.State.BLOCKED); )
                        Thread.yield();
                    main.pause().stop().destroy();
                }
            });
            // Even with its screen gone, the worker finishes: the deleted recording ends at -1 and
            // the saved one at 3.
            assertEquals(item == 0 ? -1 : 3, manager().getCloudLocation(id));
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The replaced handler collected any uncaught exception from the workers; none may occur.
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void commentEditUploadsTheComments() throws Exception {
        int id = add("rec2.wav", 2, true);
        SignInActivity.link(app);
        CommentsActivity edit = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(app, CommentsActivity.class).putExtra("id", id)).setup().get();
        ((EditText) edit.findViewById(R.id.commentText)).setText("call back");
        edit.findViewById(R.id.commentSave).performClick();
        // Saving a comment on a recording at location 2 moves it to location 5 without running a
        // sync.
        assertEquals(5, manager().getCloudLocation(id));
        // The queued sync has action 2. It writes the comment into the .json file and returns the
        // recording to location 2.
        assertEquals(Arrays.asList(2), run(SyncService.class));
        assertEquals(2, manager().getCloudLocation(id));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "cloud-store/rec2.wav.json").toPath()))
                .contains("call back"));
    }

    @Test
    public void networkComingUpSyncsOnWifiWhileLinked() throws Exception {
        add("rec3.wav", 3, true);
        // Its file is deleted, so its upload must fail.
        int lost = add("lost.wav", 3, true);
        new File(app.getFilesDir(), "lost.wav").delete();
        connectivityChanged();
        // Nothing is synced before an account is linked.
        assertTrue(run(SyncService.class).isEmpty());

        SignInActivity.link(app);
        network(ConnectivityManager.TYPE_MOBILE);
        connectivityChanged();
        // On mobile data nothing syncs while Wi-Fi-only is in force.
        assertTrue(run(SyncService.class).isEmpty());

        network(ConnectivityManager.TYPE_WIFI);
        connectivityChanged();
        run(SyncService.class);
        assertEquals("[rec3.wav, rec3.wav.json]", sorted(store.list()));
        // A file that fails to upload stays queued for the next sync.
        assertEquals(3, manager().getCloudLocation(lost));
    }

    @Test
    public void wifiOnlyTurnedOffInCloudSettingsLetsRefreshUploadOnMobileData() throws Exception {
        int id = add("rec4.wav", 3, true);
        SignInActivity.link(app);
        network(ConnectivityManager.TYPE_MOBILE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Refresh on mobile data runs the service, but the recording stays at location 3 while
        // Wi-Fi-only holds.
        menu(main).performIdentifierAction(R.id.action_sync, 0);
        run(SyncService.class);
        assertEquals(3, manager().getCloudLocation(id));

        PreferenceFragmentCompat cloud = SettingsScreensTest.fromDrawer(main, R.id.drawer_cloud_settings);
        assertEquals("cloud_settings", cloud.getPreferenceScreen().getKey());
        // Toggling sync_cloud_wifi_only turns it off, so the next refresh uploads on mobile data
        // and the recording reaches location 2.
        SettingsScreensTest.click(cloud, "sync_cloud_wifi_only");
        menu(main).performIdentifierAction(R.id.action_sync, 0);
        run(SyncService.class);
        assertEquals(2, manager().getCloudLocation(id));
    }

    /** A recording with a real file, at the given cloud location (2 with its cloud paths). */
    private int add(String name, int location, boolean saved) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // Writes a 100-byte file so uploads have real content.
        Files.write(file.toPath(), new byte[100]);
        RecordingsManager manager = new RecordingsManager(app, 1);
        int id = manager.addRecording("rec", file.getPath(), "5550001", 1, "");
        if (saved)
            manager.markSaved(id);
        String path = location == 2 ? "/" + name : "";
        // Only location 2 gets cloud paths, "/name" and "/name.json"; any other location gets
        // empty strings.
        manager.updateCloudInfo(id, location, path, location == 2 ? path + ".json" : "");
        manager.close();
        return id;
    }

    private RecordingsManager manager() {
        return new RecordingsManager(app, 2);
    }

    /** Runs the started intents of the service as Android would; returns their actions. */
    private List<Integer> run(Class<? extends IntentService> cls) {
        List<Integer> actions = new ArrayList<Integer>();
        Intent intent;
        // Every queued service intent is taken off the queue; intents for other services are
        // dropped, not run.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                int sent = finished;
                // Calls onHandleIntent on the calling thread, so its work is done when the call
                // returns.
                ReflectionHelpers.callInstanceMethod(Robolectric.buildService(cls, intent).create().get(),
                        "onHandleIntent", ClassParameter.from(Intent.class, intent));
                idleMainLooper();
                if (cls == UtilsIntentService.class)
                    assertEquals(sent + 1, finished);
                // An intent without an action extra is reported as 0.
                actions.add(intent.getIntExtra("action", 0));
            }
        return actions;
    }

    /** Runs the code, then waits for the worker threads it started. */
    private static void joinWorkers(Runnable code) throws InterruptedException {
        // Snapshot of live threads, so only threads started by the code are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        code.run();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-"))
                t.join();
        // Runs results the workers posted back to the main thread.
        idleMainLooper();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private MainActivity open(View widget, int id) {
        // The widget's click starts MainActivity through the app, and the started intent is built
        // into a running screen.
        widget.findViewById(id).performClick();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idleMainLooper();
        return activity;
    }

    private static int tab(MainActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem();
    }

    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private boolean rateDialogShown() {
        // Scans every dialog shown since the last reset for a framework AlertDialog whose message
        // is the rate prompt.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof android.app.AlertDialog && app.getString(R.string.rate_app_msg)
                    .equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage())))
                return true;
        return false;
    }

    private void network(int type) {
        // Sets a connected active network of the given type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void connectivityChanged() {
        // Broadcasts the connectivity change and idles so receivers run before the test goes on.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMainLooper();
    }

    /** Taps Link on the sign-in page that was started. */
    private void signIn() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The page must have been started with the cloud.dropbox.login action.
        assertEquals("cloud.dropbox.login", intent.getAction());
        SignInActivity page = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
    }

    /** Selects every row through the menu; returns the action mode's menu. */
    private static Menu selectAll(MainActivity activity, ListCallbacks list) {
        menu(activity).performIdentifierAction(R.id.action_select_all, 0);
        idleMainLooper();
        // The action mode's menu is read from the list's private actionMode field.
        return ReflectionHelpers.<ActionMode>getField(list, "actionMode").getMenu();
    }

    private static void delete(MainActivity activity, ListCallbacks list, boolean localOnly) throws Exception {
        joinWorkers(() -> {
            // Item 0 opens a confirm dialog whose checkbox selects a local-only delete; the
            // delete's worker is joined before returning.
            selectAll(activity, list).performIdentifierAction(0, 0);
            ShadowDialog.getLatestDialog().<CheckBox>findViewById(R.id.cloudConfirmCheckbox).setChecked(localOnly);
            ShadowDialog.getLatestDialog().findViewById(R.id.cloudConfirmButton).performClick();
        });
    }

    private static int cloudIcon(ListCallbacks list) {
        // Reads the cloud icon of the first laid-out row by the resource it was created from.
        View row = ((RecyclerView) list.getView().findViewById(R.id.rec_list)).getChildAt(0);
        return shadowOf(((ImageView) row.findViewById(R.id.cloudImage)).getDrawable()).getCreatedFromResId();
    }

    private static String sorted(String[] names) {
        // Sorts the array in place so that the listing order does not matter.
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
