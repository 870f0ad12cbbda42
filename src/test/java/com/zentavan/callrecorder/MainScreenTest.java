/*
 * Robolectric tests that drive MainActivity over recordings written straight into the database
 * through RecordingsManager, then check the lists, dialogs and started activities it produces.
 * setUp clears the way to the main screen before any launch, record writes a file and its row as a
 * recording would, and launch builds the activity and runs its queued main-thread work. The
 * helpers find each list fragment by its "type" argument (0 the inbox, 1 the saved list, as the
 * tests show) and run action-mode items through its menu. settle retries a check because deletes
 * and saves finish on worker threads.
 */
package com.zentavan.callrecorder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.qq.e.ads.banner.BannerView;
import com.zentavan.callrecordercore.*;
import com.zentavan.callrecordercore.ads.*;
import com.zentavan.callrecordercore.preferences.MainPreferencesActivity;
import com.zentavan.cloudstub.LocalCloudStore;
import com.zentavan.cloudstub.SignInActivity;
import com.zxx.tonghualuying.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main screen and recording lists, driven from MainActivity over recordings
 * written into recordings.db through RecordingsManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Fresh for each test, taken in setUp.
     */
    private Application app;
    /**
     * Folder the record helper writes its files into; delete tests check files here.
     */
    private File dir;
    /**
     * Default shared preferences, where the tests set and read the screen's flags.
     */
    private SharedPreferences prefs;

    /**
     * Runs before each test, so every launch finds the terms agreed and the permissions granted.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The user has agreed on the intro, as the main screen needs.
        ServiceUtil.setBoolPref(app, "user_agree_to_terms", true);
        // Each test starts with these six granted; permissionHeaderAsksAndLeaves denies some of
        // them again to bring up the permission header.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // Ann's number 5551001 is reused by the tests, so an unnamed recording of that number can
        // be matched to her.
        DeviceContacts.install("Ann", "5551001", "ann-key");
        dir = new File(app.getFilesDir(), "rec");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A recording file and its row, written as the recorder writes them, 65 s long. */
    private int record(String name, String number, int daysAgo, boolean saved) throws Exception {
        dir.mkdirs();
        // The file is named after the number only, so two recordings of one number share one file;
        // createNewFile then leaves the existing file alone.
        File f = new File(dir, number + ".wav");
        f.createNewFile();
        // The long literal keeps the product in long; daysAgo 2 gives 172800000 ms before now.
        long date = System.currentTimeMillis() - daysAgo * 86400000L;
        RecordingsManager db = new RecordingsManager(app, 1);
        // The fifth argument alternates 0 and 1 with daysAgo's parity.
        db.addRecording(name, f.getPath(), number, date, daysAgo % 2, name);
        // The id is looked up again by the same four values it was stored with.
        int id = db.findRecordingId(name, f.getPath(), number, date);
        // 65 seconds, shown in the list as "1:05".
        db.updateRecordingDuration(id, 65);
        // A saved recording shows in the type 1 list instead of the inbox.
        if (saved)
            db.markSaved(id);
        db.close();
        return id;
    }

    /**
     * A null action gives a plain launch; the widget test passes its actions here.
     */
    private MainActivity launch(String action) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
        idle();
        return a;
    }

    /**
     * Runs the main-thread tasks due within one second of the looper's clock.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Matches the int "type" argument each list fragment carries; no match fails the test.
     */
    private ListCallbacks tab(MainActivity a, int type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("type") == type)
                return (ListCallbacks) f;
        throw new AssertionError();
    }

    /**
     * The fragment's view is the list itself.
     */
    private RecyclerView list(MainActivity a, int type) {
        return (RecyclerView) tab(a, type).getView();
    }

    /** The given text of each row; "-" where it is hidden. */
    private List<String> texts(MainActivity a, int type, int id) {
        // Children without a view of that id are skipped, so the result can be shorter than the
        // child count.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list(a, type).getChildCount(); i++) {
            TextView t = (TextView) list(a, type).getChildAt(i).findViewById(id);
            if (t != null)
                out.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-");
        }
        return out;
    }

    /**
     * The top text holds the contact name, or the number when the name is empty.
     */
    private List<String> rows(MainActivity a, int type) {
        return texts(a, type, R.id.toptext);
    }

    /**
     * Tapping the icon toggles a row's selection and, as the tests rely on, opens the action mode
     * when none is open.
     */
    private void tapIcon(MainActivity a, int type, int row) {
        list(a, type).getChildAt(row).findViewById(R.id.icon).performClick();
        idle();
    }

    /**
     * Read through reflection from ListCallbacks' private field; it is null while no action mode
     * is open.
     */
    private ActionMode mode(MainActivity a, int type) throws Exception {
        Field f = ListCallbacks.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(tab(a, type));
    }

    /**
     * The title shows how many rows are selected, such as "2".
     */
    private String title(MainActivity a, int type) throws Exception {
        return ((TextView) mode(a, type).getCustomView().findViewById(R.id.title)).getText().toString();
    }

    /** Runs an action-mode item as a tap on it does. */
    private void action(MainActivity a, int type, int item) throws Exception {
        // The tests use item 0 to delete, 1 to share, 2 to save and 4 to select all.
        mode(a, type).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * The confirm dialogs here are support-library dialogs, unlike the ones read through
     * ShadowAlertDialog.
     */
    private static void clickLatest(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Deletes and saves run on worker threads: waits until the check holds. */
    private static void settle(Runnable check) {
        // Idles the looper, then retries the check until it passes or 5 s of wall-clock time have
        // gone; after that the last failure is thrown.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.yield()) {
            idle();
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    /**
     * Unsaved Ann (yesterday) and the unnamed call (today) fill the inbox newest first; saved Cy
     * fills the saved list.
     */
    @Test
    public void startShowsListsDrawerBannerAndAnalytics() throws Exception {
        record("Ann", "5551001", 1, false);
        record("", "5551002", 0, false);
        record("Cy", "5551003", 3, true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity a = c.get();
        assertEquals("Recordings", a.getSupportActionBar().getTitle().toString());
        assertEquals(asList("5551002", "Ann"), rows(a, 0));
        // The first row's separator is hidden; the second starts a new day, "Yesterday".
        assertEquals(asList("-", "Yesterday"), texts(a, 0, R.id.separator));
        assertEquals("1:05", texts(a, 0, R.id.durationtext).get(0));
        assertEquals(1, list(a, 1).getChildCount());
        assertEquals("Ad", ((BannerView) ((ViewGroup) a.findViewById(R.id.adContainer1)).getChildAt(0)).getText());
        NavigationView nav = (NavigationView) a.findViewById(R.id.navigation_view);
        // The menu has five items, each tapped once; share starts a chooser first, both settings
        // items start MainPreferencesActivity, and the last two items each show a store prompt.
        assertEquals(5, nav.getMenu().size());
        int[] items = {R.id.drawer_settings, R.id.drawer_cloud_settings, R.id.drawer_share, R.id.drawer_pro, R.id.drawer_voicerecorder};
        for (int item : items)
            nav.getMenu().performIdentifierAction(item, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        for (int i = 0; i < 2; i++)
            assertEquals(MainPreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals("Get the pro version in the store?", shadowOf((AlertDialog) dialogs.get(dialogs.size() - 2)).getMessage());
        assertEquals("Get the voice recorder in the store?", shadowOf((AlertDialog) dialogs.get(dialogs.size() - 1)).getMessage());
        // Runs the activity through its remaining lifecycle to destroy, so teardown is exercised
        // too.
        c.pause().resume().pause().stop().destroy();
    }

    /**
     * Rows come newest first: 5551002, Ann, 5551003.
     */
    @Test
    public void selectAndDeleteFromInbox() throws Exception {
        record("", "5551002", 0, false);
        record("Ann", "5551001", 1, false);
        record("", "5551003", 2, false);
        MainActivity a = launch(null);
        // A long click opens selection with the first row, then the icon tap adds Ann's.
        list(a, 0).getChildAt(0).performLongClick();
        idle();
        assertEquals("1", title(a, 0));
        tapIcon(a, 0, 1);
        assertEquals("2", title(a, 0));
        action(a, 0, 0);
        // The neutral button confirms the delete.
        clickLatest(DialogInterface.BUTTON_NEUTRAL);
        settle(() -> assertEquals(asList("5551003"), rows(a, 0)));
        // The unselected third row keeps its file.
        assertFalse(new File(dir, "5551001.wav").exists());
        assertTrue(new File(dir, "5551003.wav").exists());
    }

    /** A saved recording as uploaded: its copy in the cloud store, location 2. */
    private File uploaded(String number) throws Exception {
        int id = record("", number, 1, true);
        String remote = new LocalCloudStore(app).upload(new ByteArrayInputStream(new byte[4]), "/" + number);
        RecordingsManager db = new RecordingsManager(app, 1);
        // The meta path stays empty, as no comments were uploaded.
        db.updateCloudInfo(id, 2, remote, "");
        db.close();
        return new File(app.getFilesDir(), "cloud-store" + remote);
    }

    /**
     * Selects the first saved row and deletes it; with a linked account the delete asks through
     * CloudConfirmDialog.
     */
    private void deleteLocalOnly(MainActivity a, boolean localOnly) throws Exception {
        tapIcon(a, 1, 0);
        action(a, 1, 0);
        CloudConfirmDialog d = (CloudConfirmDialog) ShadowDialog.getLatestDialog();
        CheckBox box = (CheckBox) d.findViewById(R.id.cloudConfirmCheckbox);
        assertEquals("Local only", box.getText().toString());
        // Checked removes only the local file; unchecked removes the cloud copy too.
        box.setChecked(localOnly);
        d.findViewById(R.id.cloudConfirmButton).performClick();
    }

    @Test
    public void deleteWithCloudOffersLocalOnly() throws Exception {
        // Links an account, so the client factory hands out a client and the cloud dialog is used.
        SignInActivity.link(app);
        File a = uploaded("5551001");
        deleteLocalOnly(launch(null), true);
        settle(() -> assertFalse(new File(dir, "5551001.wav").exists()));
        // The cloud copy outlives the local-only delete.
        assertTrue(a.exists());

        File b = uploaded("5551002");
        MainActivity activity = launch(null);
        deleteLocalOnly(activity, false);
        // One row stays: the first recording, whose row the local-only delete kept.
        settle(() -> assertEquals(1, list(activity, 1).getChildCount()));
        assertFalse(b.exists());
    }

    @Test
    public void shareHasTheFreeLimitElseAChooser() throws Exception {
        // Six recordings, one more than the limit of five checked below.
        for (int i = 0; i < 6; i++)
            record("", "555100" + i, i, false);
        // FileProvider keeps the folders of the first test's app in a static cache.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        MainActivity a = launch(null);
        tapIcon(a, 0, 0);
        action(a, 0, 4);
        // Select-all counts all six.
        assertEquals("6", title(a, 0));
        action(a, 0, 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("at most 5"));
        // The prompt starts nothing until it is answered.
        assertNull(shadowOf(a).getNextStartedActivity());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.zentavan.callrecorderpro", shadowOf(a).getNextStartedActivity().getDataString());
        // A later prompt is not reported as confirmed by this one's OK.
        assertFalse(AppSettings.showConfirmDialog(a, "?", "market://details?id=com.zentavan.callrecorderpro"));

        // Tapping the first icon again drops it from the six; the five left fit the limit, so a
        // chooser opens.
        tapIcon(a, 0, 0);
        action(a, 0, 1);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(5, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Files go out through FileProvider as content URIs.
        assertEquals("content", ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getScheme());
    }

    @Test
    public void saveMovesToSavedAlsoAfterRotation() throws Exception {
        record("Ann", "5551001", 1, false);
        record("", "5551002", 0, false);
        // Recreating the activity before any tap checks that the rebuilt fragments still save.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        idle();
        // The first inbox row is the newest, 5551002, which the save moves to the saved list.
        tapIcon(a, 0, 0);
        action(a, 0, 2);
        clickLatest(DialogInterface.BUTTON_NEUTRAL);
        settle(() -> {
            assertEquals(asList("Ann"), rows(a, 0));
            assertEquals(asList("5551002"), rows(a, 1));
        });
    }

    @Test
    public void savedRecordingsAreFoundByNumberAndClearedWithTheirFiles() throws Exception {
        record("Ann", "5551001", 1, false);
        // The same number recorded twice, only the older one saved.
        int saved = record("Ann", "5551001", 2, true);
        RecordingsManager db = new RecordingsManager(app, 1);
        // With true only saved recordings are returned, so just one is found.
        List<Recording> found = db.getRecordingsByPhoneNumbers(app, "5551001", true);
        assertEquals(1, found.size());
        assertEquals(saved, found.get(0).getId());

        // A saved recording with a local file, its path kept relative to the sdcard.
        File f = new File(Environment.getExternalStorageDirectory(), "rec/5551003.wav");
        f.getParentFile().mkdirs();
        f.createNewFile();
        db.addRecording("", "rec/5551003.wav", "5551003", 0L, 0, "");
        int id = db.findRecordingId("", "rec/5551003.wav", "5551003", 0L);
        db.markSaved(id);
        // Sets location 1 before the saved recordings are cleared.
        db.setCloudLocation(id, 1);
        db.clearSavedRecordings();
        assertNull(db.getRecording(id));
        // Clearing removes the file found through its sdcard-relative path as well as the row.
        assertFalse(f.exists());
        db.close();
    }

    @Test
    public void searchFiltersByNumberNameOrComment() throws Exception {
        record("Ann", "5551001", 1, false);
        int id = record("", "5552002", 0, false);
        RecordingsManager db = new RecordingsManager(app, 1);
        // The comment holds "house", which the third case finds.
        db.updateComments(id, "Offer", "about the house");
        db.close();
        MainActivity a = launch(null);
        a.findViewById(R.id.action_search).performClick();
        idle();
        EditText search = (EditText) a.findViewById(R.id.searchEdit);
        // Each pair is a query and the expected first row: number digits, name in any case,
        // comment text, no match (empty list), and an empty query showing all rows again.
        String[][] cases = {{"1001", "Ann"}, {"aNN", "Ann"}, {"HOUSE", "5552002"}, {"none", null}, {"", "5552002"}};
        for (String[] c : cases) {
            search.setText(c[0]);
            idle();
            List<String> shown = rows(a, 0);
            assertEquals(c[0], c[1], shown.isEmpty() ? null : shown.get(0));
        }
        // With the empty query both recordings are listed.
        assertEquals(2, list(a, 0).getChildCount());
    }

    @Test
    public void contactAddedAfterItsRecordingKeepsItsNameAndIsFound() throws Exception {
        record("", "5551001", 1, false); // recorded before Ann was a contact
        // The first launch starts the name update; settle waits for it to reach the database.
        launch(null);
        settle(() -> {
            RecordingsManager db = new RecordingsManager(app, 1);
            assertEquals("Ann", db.getInboxRecordings().get(0).getContactName());
            db.close();
        });
        MainActivity a = launch(null);
        a.findViewById(R.id.action_search).performClick();
        idle();
        ((EditText) a.findViewById(R.id.searchEdit)).setText("ann");
        idle();
        assertEquals(asList("Ann"), rows(a, 0));
    }

    @Test
    public void recordingDisabledDialogEnables() {
        // With recording switched off the launch shows the enable prompt.
        AppSettings.setServiceRun(app, false);
        launch(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call recording is not enabled.", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Its positive button turns service_run on.
        assertTrue(prefs.getBoolean("service_run", false));
    }

    private MenuItem search(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    @Test
    public void widgetActionsPickTheTab() throws Exception {
        record("Ann", "5551001", 1, true);
        // Each widget action with the tab it opens: saved and search.saved open the saved list,
        // inbox and unknown actions the inbox; only search.saved opens the search field.
        String[] actions = {"saved", "inbox", "search.saved", "other"};
        int[] pages = {1, 0, 1, 0};
        for (int i = 0; i < actions.length; i++) {
            MainActivity a = launch("com.callrecorder.widget." + actions[i]);
            assertEquals(actions[i], pages[i], ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
            assertEquals(actions[i], i == 2, search(a).isActionViewExpanded());
        }
        MainActivity a = launch("com.callrecorder.widget.search.saved");
        // After the user collapses search, a pause and resume must not reopen it from the
        // launching intent.
        search(a).collapseActionView();
        a.onPause();
        a.onResume();
        idle();
        assertFalse(search(a).isActionViewExpanded());
    }

    /** The first word of the header shown above the lists. */
    private String message(MainActivity a) {
        ViewGroup box = (ViewGroup) a.findViewById(R.id.msgContainer);
        return box.getChildCount() == 0 ? null : ((TextView) box.findViewById(R.id.welcomHeaderText)).getText().toString().split(" ")[0];
    }

    @Test
    public void messageHeadersCloseInTurn() throws Exception {
        record("Ann", "5551001", 1, false);
        prefs.edit().putBoolean("bluetooth_message_flag", true).putBoolean("usr_msg_wifi_calling_visible", true).commit();
        MainActivity a = launch(null);
        // The container shows the main queue's head (10, 50, 60) while it beats the list's (30).
        String[] shown = {"Battery", null, "Bluetooth", "Wi-Fi", null};
        for (String text : shown) {
            assertEquals(text, message(a));
            View close = text == null ? list(a, 0).getChildAt(0).findViewById(R.id.closeMessage)
                    : a.findViewById(R.id.msgContainer).findViewById(R.id.welcomHeaderButton);
            if (close == null)
                break;
            close.performClick();
            idle();
        }
        assertEquals(asList("Ann"), rows(a, 0));
        // Closing the headers clears both flags and the multiselect hint flag.
        assertFalse(prefs.getBoolean("bluetooth_message_flag", true) || prefs.getBoolean("usr_msg_wifi_calling_visible", true)
                || prefs.getBoolean("multiselect-message-show", true));

        // On the next launch the search hint is the inbox's first row; closing it clears its flag.
        a = launch(null);
        View hint = list(a, 0).getChildAt(0);
        assertEquals("The inbox keeps the last 100 recordings.", ((TextView) hint.findViewById(R.id.welcomHeaderText)).getText());
        hint.findViewById(R.id.welcomHeaderButton).performClick();
        idle();
        assertFalse(FlagStore.isFlagSet(app, FlagStore.searchHintFlag));
        assertEquals(asList("Ann"), rows(a, 0));
    }

    @Test
    public void permissionHeaderAsksAndLeaves() throws Exception {
        // Without RECORD_AUDIO the inbox starts with the permission header.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = launch(null);
        View header = list(a, 0).getChildAt(0);
        // Without a close button the text and link still share the row's width.
        assertTrue(header.findViewById(R.id.welcomHeaderText).getWidth() > header.getWidth() / 3);
        // Denied as well, so the request below asks for two permissions.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        header.findViewById(R.id.welcomHeaderReadMore).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(45, asked.requestCode);
        assertEquals(2, asked.requestedPermissions.length);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The results are passed in by hand; with both granted the header goes and the empty inbox
        // has no rows.
        a.onRequestPermissionsResult(45, asked.requestedPermissions, new int[]{0, 0});
        idle();
        assertEquals(0, list(a, 0).getChildCount());
    }

    @Test
    public void panelShowsAndHidesBanner() {
        MainActivity a = launch(null);
        // A fresh container, so its child count shows what the panel adds and removes.
        LinearLayout box = new LinearLayout(a);
        ControlPanel panel = PanelFactory.createPanel(a, prefs, box);
        panel.show();
        assertEquals("Ad", ((BannerView) box.getChildAt(0)).getText());
        // Hiding the panel empties the container again.
        panel.hide();
        assertEquals(0, box.getChildCount());
    }
}
