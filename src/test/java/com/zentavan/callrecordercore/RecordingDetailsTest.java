/*
 * Robolectric tests of the recording details screen as it is reached from an inbox row, the
 * new-call notification and a number's history. They cover play and pause, the external player,
 * the toast for an unplayable file, contact rules as CallSettings reads them, comments and the
 * list search, the wear voice note, and WAV writing and playback. The helpers write recordings
 * straight through RecordingsManager, then build each started Intent into its activity with
 * Robolectric. setUp clears the singletons' static instances, and tests call it again mid-test to
 * make CallSettings reread the contact tables.
 */
package com.zentavan.callrecordercore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.zentavan.audio.wav.WavFileWriter;
import com.zentavan.callrecorder.*;
import com.zentavan.callrecordercore.preferences.MainPreferencesActivity;
import com.zentavan.player.AudioPlayer;
import com.zentavan.player.PlayerFactory;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recording details, comments and a number's history, from their starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingDetailsTest {
    private static final String NUMBER = "5551234";
    private static final String KEY = "key7";
    /**
     * Notification state passed to shouldRecord in every rule check.
     */
    private static final RecordingNotification.NotificationState AUTO = RecordingNotification.NotificationState.EMPTY;
    private Application app;
    private String path;

    /** The app's singletons outlive a test's application; the contact stores reload here. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The user has agreed on the intro, as the main screen needs.
        ServiceUtil.setBoolPref(app, "user_agree_to_terms", true);
        // Each of the four classes must declare a static field named instance, or getDeclaredField
        // throws and setup fails. Setting it to null makes the next getInstance build a fresh
        // object from the database.
        for (Class<?> c : new Class<?>[] {IgnoredContacts.class, RecordedContacts.class,
                AutoSaveContacts.class, RecordingNotification.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The file is never created. ShadowMediaPlayer is only told that this data source lasts
        // 5000 ms, which lets playback start and reach completion. A path with no registered info,
        // as in the unplayable-file test, has nothing to play.
        path = new File(app.getFilesDir(), "call.amr").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Recordings are a minute apart, the later one newer. */
    private int add(String number, int minute) {
        RecordingsManager manager = new RecordingsManager(app);
        manager.openWritable();
        // The start time is minute * 60000 ms, so minute 2 gives 120000, one minute after minute
        // 1. The later call is the newer recording.
        manager.addRecording("Call", path, number, minute * 60000L, 1, "");
        // Looks the row up by the same four values it was added with to get its id.
        int id = manager.findRecordingId("Call", path, number, minute * 60000L);
        // 65 is shown on the details screen as "1:05".
        manager.updateRecordingDuration(id, 65);
        manager.close();
        return id;
    }

    /**
     * Counts only children that contain a toptext view, so other list children are skipped. Only
     * rows the RecyclerView has laid out are seen.
     */
    private static List<View> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rec_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.toptext) != null)
                rows.add(list.getChildAt(i));
        return rows;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the newest row of the main screen's inbox. */
    private static RecordingDetailsActivity details(MainActivity main) {
        // Row 0 is the newest recording, because the list puts newer first.
        rows(main).get(0).performClick();
        return open(RecordingDetailsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static RecordingDetailsActivity details() {
        return details(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Lets posted work from the click run before the test checks the screen.
        ShadowLooper.idleMainLooper();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckedTextView) activity.findViewById(id)).isChecked();
    }

    /** Posts the new-call notification as the end of a recorded call does. */
    private Notification newCallNotification() {
        // service_run is set on and the shadow ActivityManager reports CallRecorderService running
        // before the call starts and ends on the singleton. The posted notification is then read
        // under id 1235.
        AppSettings.setServiceRun(app, true);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CallRecorderService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        RecordingNotification.getInstance(app).onCallStarted();
        RecordingNotification.getInstance(app).onCallEnded();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1235);
    }

    @Test
    public void rowOpensDetailsThatPlayPauseAndStopAtTheEnd() {
        add(NUMBER, 1);
        RecordingDetailsActivity details = details();
        assertEquals(NUMBER, text(details, R.id.detailName));
        // 65 seconds traced as 1 minute and 5 seconds.
        assertEquals("1:05", text(details, R.id.detailDuration));
        // A number without a contact has no rules.
        assertFalse(details.findViewById(R.id.detailIgnore).isEnabled());
        String play = details.getString(R.string.details_play);
        click(details, R.id.detailPlay);
        assertEquals(details.getString(R.string.details_pause), text(details, R.id.detailPlay));
        click(details, R.id.detailPlay);
        assertEquals(play, text(details, R.id.detailPlay));
        // The third tap plays again, and idling 6 s passes the 5000 ms duration, so completion
        // resets the label to Play.
        click(details, R.id.detailPlay);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(play, text(details, R.id.detailPlay));
    }

    @Test
    public void externalPlayerFromSettingsGetsTheFileOnPlay() throws Exception {
        // FileProvider keeps the folders of the first test's app in a static cache.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Opens settings, taps player_settings and then external_player, and confirms the dialog
        // that follows. This switches playback to an outside app before any recording exists.
        MainPreferencesActivity settings = open(MainPreferencesActivity.class, new Intent(app, MainPreferencesActivity.class));
        ShadowLooper.idleMainLooper();
        for (String row : new String[] {"player_settings", "external_player"}) {
            ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.preferences_container)).findPreference(row).performClick();
            ShadowLooper.idleMainLooper();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        add(NUMBER, 1);
        RecordingDetailsActivity details = details();
        click(details, R.id.detailPlay);
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content URI is built from the app's files folder and the recording's file name,
        // call.amr.
        assertEquals("content://com.zxx.tonghualuying.fileprovider/files/call.amr", view.getDataString());
        assertEquals("audio/*", view.getType());
        // The outside player needs the read grant flag to open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The label stays Play, since the outside app does the playing.
        assertEquals(details.getString(R.string.details_play), text(details, R.id.detailPlay));
    }

    @Test
    public void aFileThatCannotPlayShowsAToast() {
        // The path is reassigned before add, so the recording points at a file with no registered
        // media info.
        path = new File(app.getFilesDir(), "gone.amr").getPath();
        add(NUMBER, 1);
        RecordingDetailsActivity details = details();
        click(details, R.id.detailPlay);
        assertEquals(details.getString(R.string.details_cannot_play), ShadowToast.getTextOfLatestToast());
        assertEquals(details.getString(R.string.details_play), text(details, R.id.detailPlay));
    }

    @Test
    public void contactRulesAskOrMoveAndCallSettingsReadsTheirTables() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Installs a device contact named Ann with this number and lookup key, so the details
        // screen can show a name and enable the rule buttons.
        DeviceContacts.install("Ann", NUMBER, KEY);
        add(NUMBER, 1);
        // Before any rule is set, a call from the number is recorded.
        assertTrue(new CallSettings(app, null).shouldRecord(1, NUMBER, AUTO));
        RecordingDetailsActivity details = details();
        assertEquals("Ann", text(details, R.id.detailName));
        click(details, R.id.detailIgnore);
        yes();
        assertTrue(checked(details, R.id.detailIgnore));
        // Reloads the singletons so that CallSettings reads the ignore table as the screen left
        // it.
        setUp();
        assertFalse(new CallSettings(app, null).shouldRecord(1, NUMBER, AUTO));
        // Ignore again keeps it ignored; Record moves it without asking; leaving Record asks.
        click(details, R.id.detailIgnore);
        assertTrue(checked(details, R.id.detailIgnore) && !checked(details, R.id.detailRecord));
        click(details, R.id.detailRecord);
        assertTrue(checked(details, R.id.detailRecord) && !checked(details, R.id.detailIgnore));
        click(details, R.id.detailRecord);
        yes();
        assertTrue(checked(details, R.id.detailIgnore) && !checked(details, R.id.detailRecord));
        click(details, R.id.detailRecord);
        assertTrue(checked(details, R.id.detailRecord) && !checked(details, R.id.detailIgnore));
        // With default_mode set to "1" and the singletons reloaded, shouldRecord returns true for
        // the number again.
        ServiceUtil.setStringPref(app, "default_mode", "1");
        setUp();
        assertTrue(new CallSettings(app, null).shouldRecord(1, NUMBER, AUTO));
        // Auto-save asks; the free edition keeps no recording by it.
        click(details, R.id.detailAutoSave);
        yes();
        assertTrue(checked(details, R.id.detailAutoSave));
        assertFalse(new CallSettings(app, null).shouldRecordNumber(0, NUMBER));
    }

    @Test
    public void newCallNotificationOpensTheLatestRecordingAlsoOverOpenDetails() {
        add(NUMBER, 1);
        // The notification's content intent is opened as a details screen for the latest
        // recording.
        Intent intent = shadowOf(newCallNotification().contentIntent).getSavedIntent();
        ActivityController<RecordingDetailsActivity> controller = Robolectric.buildActivity(RecordingDetailsActivity.class, intent).setup();
        RecordingDetailsActivity details = controller.get();
        assertEquals(NUMBER, text(details, R.id.detailName));
        // Playback is left running so the test can show that the new intent stops it.
        click(details, R.id.detailPlay);
        add("5550000", 2);
        // A second recording and notification are delivered to the same activity through
        // newIntent. The screen switches to the newer number and its label is back to Play.
        controller.newIntent(shadowOf(newCallNotification().contentIntent).getSavedIntent()).resume();
        assertEquals("5550000", text(details, R.id.detailName));
        assertEquals(details.getString(R.string.details_play), text(details, R.id.detailPlay));
    }

    /** A stereo WAV, written from part of a larger buffer, is played whole and in stereo. */
    @Test
    public void customPlayerPlaysAWavFile() throws Exception {
        ServiceUtil.setStringPref(app, "audio-player-impl", "player-custom");
        String wav = new File(app.getFilesDir(), "note.wav").getPath();
        WavFileWriter writer = new WavFileWriter(8000, (short) 16, 2, (short) 2);
        writer.open(wav, false);
        // Writes 16000 bytes taken from offset 2000 of a 20000-byte buffer, so only part of the
        // buffer reaches the file.
        writer.write(new byte[20000], 2000, 16000);
        writer.close();
        byte[] bytes = Files.readAllBytes(new File(wav).toPath());
        // 44 header bytes plus 16000 data bytes gives a 16044-byte file.
        assertEquals(44 + 16000, bytes.length);
        // Robolectric's extractor and codec don't read files: they get the WAV's samples.
        DataSource source = DataSource.toDataSource(wav);
        // The track holds the file's bytes after the 44-byte header, as raw audio at 8000 Hz with
        // 2 channels.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/raw", 8000, 2),
                Arrays.copyOfRange(bytes, 44, bytes.length));
        int[] played = new int[2];
        // Adds up the bytes written to any AudioTrack and records the channel count of the last
        // write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played[0] += data.length;
            played[1] = format.getChannelCount();
        });
        // The decoder copies each input buffer to its output unchanged, so the bytes counted match
        // the file's data.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayer player = new PlayerFactory(app).createPlayer();
        // Setting audio-player-impl to player-custom makes the factory return the decoder-based
        // player.
        assertTrue(player.usesCustomDecoder());
        player.setDataSource(wav);
        assertTrue(player.prepare());
        CountDownLatch done = new CountDownLatch(1);
        player.setOnCompletionListener(mp -> done.countDown());
        player.start();
        // Completion is reported from another thread, so the test waits up to 10 s on the latch.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        player.release();
        // All 16000 data bytes reached the track, none lost and none taken from the header.
        assertEquals(16000, played[0]);
        assertEquals(2, played[1]);
    }

    @Test(expected = java.io.IOException.class)
    public void wavFileWriterRefusesToAppendToAFileWithoutAHeader() throws Exception {
        File empty = new File(app.getFilesDir(), "empty.wav");
        empty.createNewFile();
        // Opening in append mode on a zero-byte file finds no header to read and must throw
        // IOException.
        new WavFileWriter(8000, (short) 16, 1, (short) 1).open(empty.getPath(), true);
    }

    @Test
    public void savedCommentIsFoundByTheListSearch() {
        add("5559876", 1);
        // NUMBER's recording, at minute 2, is the newer one, so it is row 0 and gets the comment.
        add(NUMBER, 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecordingDetailsActivity details = details(main);
        click(details, R.id.detailComments);
        CommentsActivity comments = open(CommentsActivity.class, shadowOf(details).getNextStartedActivity());
        ((EditText) comments.findViewById(R.id.commentText)).setText("The needle deal");
        click(comments, R.id.commentSave);
        // Saving a comment opened from the details screen closes the comments screen.
        assertTrue(comments.isFinishing());
        // Pausing and resuming the main screen makes it pick up the new comment before searching.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ShadowLooper.idleMainLooper();
        ((EditText) search.getActionView().findViewById(R.id.searchEdit)).setText("NEEDLE");
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows(main).size());
        assertEquals(NUMBER, ((TextView) rows(main).get(0).findViewById(R.id.toptext)).getText().toString());
    }

    @Test
    public void notificationNotesReturnToDetailsAndWearNoteBecomesTheComment() {
        int id = add(NUMBER, 1);
        Notification notification = newCallNotification();
        // The notification's first action opens the comments screen for the recording.
        CommentsActivity comments = open(CommentsActivity.class, shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        ((EditText) comments.findViewById(R.id.commentSubject)).setText("Budget");
        click(comments, R.id.commentSave);
        // Saving from there starts the details screen, which shows the new subject.
        RecordingDetailsActivity details = open(RecordingDetailsActivity.class, shadowOf(comments).getNextStartedActivity());
        assertEquals("Budget", text(details, R.id.detailSubject));

        // The wear action carries a RemoteInput. The spoken text is added under extra_voice_note,
        // and the service runs it synchronously through handleIntent.
        NotificationCompat.Action wear = new NotificationCompat.WearableExtender(notification).getActions().get(0);
        Intent intent = shadowOf(wear.getActionIntent()).getSavedIntent();
        Bundle spoken = new Bundle();
        spoken.putCharSequence("extra_voice_note", " Call back Monday ");
        RemoteInput.addResultsToIntent(wear.getRemoteInputs(), intent, spoken);
        Robolectric.buildIntentService(UtilsIntentService.class, intent).create().handleIntent();
        RecordingsManager manager = new RecordingsManager(app);
        manager.openReadable();
        // The stored comment is trimmed of its outer spaces. The subject saved earlier is kept
        // alongside it.
        assertEquals("Call back Monday", manager.getComment(id));
        assertEquals("Budget", manager.getCommentSubject(id));
        manager.close();
    }

    @Test
    public void historyListsOnlyTheNumbersRecordings() {
        add(NUMBER, 1);
        add("5559876", 2);
        // Two of the three recordings are NUMBER's; the newest, at minute 3, is the one whose
        // details open.
        add(NUMBER, 3);
        RecordingDetailsActivity details = details();
        click(details, R.id.detailHistory);
        RecordingListActivity history = open(RecordingListActivity.class, shadowOf(details).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        // The list holds only NUMBER's two recordings, so the one at minute 2 is left out.
        assertEquals(2, rows(history).size());
        // Row 1 is the older of NUMBER's recordings.
        rows(history).get(1).performClick();
        RecordingDetailsActivity fromHistory = open(RecordingDetailsActivity.class, shadowOf(history).getNextStartedActivity());
        // History from there goes back to the list.
        click(fromHistory, R.id.detailHistory);
        assertTrue(fromHistory.isFinishing());
    }

    @Test
    public void rulesWorkOnDetailsComeBackToFromHistoryDetails() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts.install("Ann", NUMBER, KEY);
        add(NUMBER, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows(main).get(0).performClick();
        ActivityController<RecordingDetailsActivity> first = Robolectric.buildActivity(RecordingDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        click(first.get(), R.id.detailHistory);
        // The first details screen is paused and stopped as Android does when history covers it.
        first.pause().stop();
        RecordingListActivity history = open(RecordingListActivity.class, shadowOf(first.get()).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        rows(history).get(0).performClick();
        ActivityController<RecordingDetailsActivity> second = Robolectric.buildActivity(RecordingDetailsActivity.class, shadowOf(history).getNextStartedActivity()).setup();
        click(second.get(), R.id.detailHistory);
        // The second details screen and its history trip are torn down completely before the first
        // screen comes back.
        second.pause().stop().destroy();
        // Back from the history list.
        first.restart().resume();
        // After restart and resume, the first screen's ignore button still works and asks for
        // confirmation.
        click(first.get(), R.id.detailIgnore);
        yes();
        assertTrue(checked(first.get(), R.id.detailIgnore));
    }
}
