/*
 * Drives the app end to end under Robolectric: each test plays the system's side of a call by
 * setting the TelephonyManager call state and sending phone-state, outgoing-call and Bluetooth
 * broadcasts, then checks the ongoing notification, the rows read back through RecordingsManager
 * and the manual toggles. Service intents the app starts are not run by themselves; deliver hands
 * each one to the single CallRecorderService kept in a field, or to a new UtilsIntentService, and
 * drain alternates the service's scheduler and the main looper until neither has work. setUp must
 * call resetStatics before anything else, because the app keeps singletons and cached settings in
 * statics that survive from one test to the next. The microphone and media player are shadowed so
 * that every recording has a known size and a duration of 7, and DeviceContacts supplies the one
 * contact that is looked up.
 */
package com.zentavan.callrecordercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.telephony.TelephonyManager;
import android.view.View;

import com.zentavan.callrecorder.CallRecorderService;
import com.zentavan.callrecordercore.RecordingNotification.NotificationState;
import com.zentavan.callrecorder.MainActivity;
import com.zentavan.callrecordercore.preferences.SettingsScreensTest;
import com.zxx.tonghualuying.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The system's phone-state broadcasts through PhoneStateBroadcastReceiver into
 * CallRecorderService, the recordings.db rows, the notifications and the manual toggles.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    /**
     * Lookup key of the installed contact; the tests add it to IgnoredContacts and
     * RecordedContacts together with 7, the _id that DeviceContacts returns for every row.
     */
    private static final String ALICE_KEY = "0r7-2A4C1E";
    private Application app;
    /**
     * Created by deliver on the first started service intent and reused afterwards, so the
     * service's state carries from one call to the next; it stays null in tests that never start
     * the service.
     */
    private CallRecorderService service;
    /**
     * Counted down by the shadowed microphone once all of its samples have been read, so a test
     * can wait for the recording thread to finish reading.
     */
    private final CountDownLatch heard = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must come first: RecordingService, the notification and the contact lists would
        // otherwise reuse objects and cached settings built against an earlier test's application.
        resetStatics();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        DeviceContacts.install("Alice", "5550001", ALICE_KEY);
        ServiceUtil.setBoolPref(app, "user_agree_to_terms", true);
        // Zero delays let recording begin as soon as the call is off hook;
        // hangUpBeforeTheCallDelayRecordsNothing raises the incoming delay again to test the
        // opposite case.
        ServiceUtil.setIntPref(app, "delay_call_in", 0);
        ServiceUtil.setIntPref(app, "delay_call_out", 0);
        // The system lists the service as running once it is started.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // Without this entry the ActivityManager shadow reports no running services, so the app
        // would not see CallRecorderService as running.
        info.service = new ComponentName(app, CallRecorderService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        // The microphone gives a second of samples, then nothing more.
        final int[] left = {8000};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // With a request of 4096, reads return 4096, then 3904, then 0 from then on; the
                // latch is released on the read that brings left to zero, and later calls with
                // left at zero count it down again harmlessly.
                int n = Math.min(size, left[0]);
                left[0] -= n;
                if (left[0] == 0)
                    heard.countDown();
                return n;
            }
        });
        // Every data source reports 7000 ms, which the recordings store as a duration of 7.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(7000, 0));
    }

    @Test
    public void incomingAndOutgoingCallsAreRecorded() throws Exception {
        ServiceUtil.setStringPref(app, "audio_method", "0");
        call(EXTRA_STATE_RINGING, "5550001");
        // Sent without deliver, and only the main looper is idled, so any service intent the
        // receiver started for this second RINGING would still be queued for the next check to
        // find.
        app.sendBroadcast(phoneState(EXTRA_STATE_RINGING, null)); // a repeated state is not passed on
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        call(EXTRA_STATE_OFFHOOK, null);
        assertEquals("Recording", ongoingText());
        // The recording thread must have read all 8000 samples before hang-up so that the file
        // size checked at the end is exact.
        assertTrue(heard.await(10, TimeUnit.SECONDS));
        call(EXTRA_STATE_IDLE, null);
        // Once the call is idle, the ongoing notification that ongoingText reads is gone, and
        // notification 1235 carries the contact's name and a notes action.
        assertNull(notification(1234));
        Notification newCall = notification(1235);
        assertEquals("Alice", newCall.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Add notes", newCall.actions[0].title.toString());

        // An outgoing-call broadcast followed by OFFHOOK with no RINGING makes the second call
        // outgoing.
        dial("5550003");
        call(EXTRA_STATE_OFFHOOK, null);
        call(EXTRA_STATE_IDLE, null);

        // The newest recording comes first: the outgoing call, type 0, has no contact name because
        // 5550003 matches no contact, while the earlier incoming call, type 1, is Alice's.
        List<Recording> inbox = inbox();
        assertEquals(2, inbox.size());
        assertEquals("5550003", inbox.get(0).getPhoneNumber());
        assertEquals(0, inbox.get(0).getCallType());
        assertEquals("5550001", inbox.get(1).getPhoneNumber());
        assertEquals("Alice", inbox.get(1).getName());
        assertEquals("Alice", inbox.get(1).getContactName());
        assertEquals(1, inbox.get(1).getCallType());
        assertEquals(7, inbox.get(1).getDuration());
        // 8000 samples at two bytes each give 16000 bytes, plus the 44 further bytes the assertion
        // expects.
        assertEquals(44 + 16000, new File(inbox.get(1).getFilePath()).length());
    }

    @Test
    public void notificationRecordActionStartsSkippedRecording() throws Exception {
        SettingsScreensTest.choose(recordingSettings(), "default_mode", 1);
        // The free edition's service has no shake sensor, whatever the switch says.
        SettingsScreensTest.click(SettingsScreensTest.fromDrawer(Robolectric.buildActivity(MainActivity.class).setup().get(),
                R.id.drawer_settings, "shake_settings"), "shake_enable");
        answer("5550002");
        assertTrue(ongoingText().startsWith("Not recording"));
        assertEquals(0, inbox().size());

        // The notification's RemoteViews are inflated so that its record button can be clicked
        // like a real view; the click starts a service intent, which deliver then runs.
        View action = notification(1234).contentView.apply(app, null).findViewById(R.id.recordAction);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        deliver();
        assertEquals("Recording", ongoingText());
        call(EXTRA_STATE_IDLE, null);
        assertEquals("5550002", inbox().get(0).getPhoneNumber());
    }

    @Test
    public void dialogAndOverlayButtonToggleRecording() throws Exception {
        SettingsScreensTest.click(recordingSettings(), "manual_controls");
        answer("5550002");
        // Building the main screen during the call is what gives CallSession its toggle button;
        // deliver then runs the service intents this starts.
        Robolectric.buildActivity(MainActivity.class).setup();
        deliver();
        assertEquals("Stop recording", CallSession.toggleButton.getText().toString());
        CallSession.toggleButton.performClick();
        deliver();
        assertTrue(ongoingText().startsWith("Not recording"));
        assertEquals("Start recording", CallSession.toggleButton.getText().toString());
        // Stopping by hand ends the first recording, so one row with the shadowed duration exists
        // before recording resumes.
        assertEquals(7, inbox().get(0).getDuration());

        // The overlay is a window added through the WindowManager, so the button is found by
        // scanning those windows rather than any activity.
        View button = overlayButton();
        shadowOf(button).checkedPerformClick();
        deliver();
        assertEquals("Recording", ongoingText());
        assertFalse(button.isEnabled());
        call(EXTRA_STATE_IDLE, null);
        assertEquals(2, inbox().size());
        // Ending the call closes the second recording and takes the overlay button off the window
        // manager.
        assertFalse(button.isAttachedToWindow());
    }

    @Test
    public void ignoredContactIsNotRecordedInMode0() throws Exception {
        // 7 matches the _id that DeviceContacts gives the contact, so the ignored entry applies to
        // 5550001.
        IgnoredContacts.getInstance(app).addRecord(ALICE_KEY, 7);
        answer("5550001");
        assertTrue(ongoingText().startsWith("Not recording"));
        call(EXTRA_STATE_IDLE, null);
        assertEquals(0, inbox().size());
        assertNull(notification(1235));
    }

    @Test
    public void defaultModesDecideWithTheContactLists() {
        RecordingsManager manager = new RecordingsManager(app, 1);
        NotificationState none = NotificationState.EMPTY;
        CallSettings settings = new CallSettings(app, manager);
        IgnoredContacts.getInstance(app).addRecord(ALICE_KEY, 7);
        // The RECORDING state decides the result on its own even though Alice is ignored in mode
        // 0.
        assertTrue(settings.shouldRecord(0, "5550001", NotificationState.RECORDING));

        ServiceUtil.setStringPref(app, "default_mode", "1");
        settings.loadSettings();
        // In mode 1, a number is recorded only once its contact is on RecordedContacts, and a
        // NOT_RECORDING state still wins.
        assertFalse(settings.shouldRecord(0, "5550002", none));
        assertFalse(settings.shouldRecord(0, "5550001", none));
        RecordedContacts.getInstance(app).addRecord(ALICE_KEY, 7);
        assertTrue(settings.shouldRecord(0, "5550001", none));
        assertFalse(settings.shouldRecord(0, "5550001", NotificationState.NOT_RECORDING));

        ServiceUtil.setStringPref(app, "default_mode", "2");
        settings.loadSettings();
        // In mode 2 an unknown number and Alice on RecordedContacts are recorded; once Alice is
        // removed, the ignored entry from the start of the test makes her false.
        assertTrue(settings.shouldRecord(0, "5550002", none));
        assertTrue(settings.shouldRecord(0, "5550001", none));
        RecordedContacts.getInstance(app).removeRecord(ALICE_KEY);
        assertFalse(settings.shouldRecord(0, "5550001", none));
        manager.close();
    }

    @Test
    public void mode2ChosenInSettingsRecordsOnlyContactsToRecordOfTheNextCalls() throws Exception {
        // install replaces the single contact, so Bob with id 7 is the only one this test can
        // find.
        DeviceContacts.install("Bob", "5550004", "0r4-bob");
        SettingsScreensTest.choose(recordingSettings(), "default_mode", 2);
        answer("5550004");
        assertTrue(ongoingText().startsWith("Not recording"));
        call(EXTRA_STATE_IDLE, null);
        RecordedContacts.getInstance(app).addRecord("0r4-bob", 7);
        answer("5550004");
        assertEquals("Recording", ongoingText());
        call(EXTRA_STATE_IDLE, null);
        assertEquals(1, inbox().size());
    }

    @Test
    public void openAfterCallTurnedOnInSettingsOpensTheDetailsAtTheCallsEnd() throws Exception {
        SettingsScreensTest.click(recordingSettings(), "immediate_action");
        answer("5550002");
        call(EXTRA_STATE_IDLE, null);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordingDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen is told which recording to open by its database id.
        assertEquals(inbox().get(0).getId(), details.getIntExtra("id", 0));
    }

    @Test
    public void serviceDestroyedDuringACallStopsTheRecordingFirst() throws Exception {
        answer("5550002");
        // Destroying the service mid-call must close the recording, so its row already holds the
        // duration of 7.
        service.onDestroy();
        assertEquals(7, inbox().get(0).getDuration());
    }

    @Test
    public void hangUpBeforeTheCallDelayRecordsNothing() throws Exception {
        // drain waits only for scheduler tasks that are already due, so a start delayed by a
        // minute is still pending when the call goes idle.
        ServiceUtil.setIntPref(app, "delay_call_in", 60000);
        answer("5550002");
        call(EXTRA_STATE_IDLE, null);
        assertEquals(0, inbox().size());
        assertNull(notification(1235));
    }

    @Test
    public void bluetoothStopsAndRestartsRecording() throws Exception {
        // Opened before the call so that the same fragment can flip the switch twice while the
        // call is live.
        PreferenceFragmentCompat settings = recordingSettings();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A2DP is on when the call is answered, so recording is held back until the disconnect
        // broadcast arrives.
        audio.setBluetoothA2dpOn(true);
        answer("5550002");
        assertTrue(ongoingText().startsWith("Not recording"));
        audio.setBluetoothA2dpOn(false);
        bluetooth(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("Recording", ongoingText());

        // With the switch flipped once, a connection no longer stops recording; flipping it back
        // makes the next connection stop it, and the disconnect restarts it in a new file.
        SettingsScreensTest.click(settings, "bluetooth_switch");
        bluetooth(BluetoothProfile.STATE_CONNECTED);
        assertEquals("Recording", ongoingText());
        SettingsScreensTest.click(settings, "bluetooth_switch");
        bluetooth(BluetoothProfile.STATE_CONNECTED);
        assertTrue(ongoingText().startsWith("Not recording"));
        bluetooth(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("Recording", ongoingText());
        call(EXTRA_STATE_IDLE, null);
        assertEquals(2, inbox().size());
        assertNotEquals(inbox().get(0).getFilePath(), inbox().get(1).getFilePath());
    }

    /** One process has one service; the sandbox keeps LocalBroadcastManager's receivers across tests. */
    @After
    public void tearDown() throws Exception {
        // Without this the next test's LocalBroadcastManager could still hold this service's
        // receiver, and the scheduler's thread would keep running.
        if (service != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(service.callReceiver);
            ((ScheduledThreadPoolExecutor) field(RecordingService.class, "scheduler").get(service)).shutdownNow();
        }
    }

    /** The overlay's record button among the windows on screen. */
    private View overlayButton() {
        // Returns the first window that contains the record button, or null when no overlay is
        // shown.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews())
            if (window.findViewById(R.id.recordButton) != null)
                return window.findViewById(R.id.recordButton);
        return null;
    }

    /** The main screen, which starts the service; its drawer's Settings, then Recording. */
    private PreferenceFragmentCompat recordingSettings() throws Exception {
        // setup() runs the activity through its start, which starts the service; deliver runs that
        // intent before the drawer is opened.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        deliver();
        return SettingsScreensTest.fromDrawer(main, R.id.drawer_settings, "recording_settings");
    }

    // --- helpers: the system side of a call ---

    private void bluetooth(int state) throws Exception {
        broadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state));
    }

    private void answer(String number) throws Exception {
        call(EXTRA_STATE_RINGING, number);
        call(EXTRA_STATE_OFFHOOK, null);
    }

    /** The system sets the call state and broadcasts it. */
    private void call(String state, String number) throws Exception {
        // Any state other than IDLE or RINGING maps to OFFHOOK, and the call state is set before
        // the broadcast so that code reading TelephonyManager agrees with the intent.
        int callState = state.equals(EXTRA_STATE_IDLE) ? TelephonyManager.CALL_STATE_IDLE
                : state.equals(EXTRA_STATE_RINGING) ? TelephonyManager.CALL_STATE_RINGING
                : TelephonyManager.CALL_STATE_OFFHOOK;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
        broadcast(phoneState(state, number));
    }

    private static Intent phoneState(String state, String number) {
        // A null number is still put as an extra, so the receiver sees the key with no value, as
        // for the OFFHOOK and IDLE broadcasts here.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private void dial(String number) throws Exception {
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    /** Sends the broadcast, then hands every service intent it started to the service. */
    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        deliver();
    }

    /** Runs every started service intent in its service, as Android would. */
    private void deliver() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Loops because handling one intent can start another; each UtilsIntentService intent gets
        // a new service, while CallRecorderService intents all go to the one kept in the field,
        // with startId 1.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(UtilsIntentService.class.getName())) {
                Robolectric.buildService(UtilsIntentService.class).create().get().onHandleIntent(started);
            } else {
                if (service == null)
                    service = Robolectric.buildService(CallRecorderService.class).create().get();
                service.onStartCommand(started, 0, 1);
            }
            // Work scheduled by this intent is finished before the next intent is handled, so
            // intents take effect in the order they were started.
            drain();
        }
        drain();
    }

    /** Runs the service's scheduler and the main looper until both are quiet. */
    private void drain() throws Exception {
        // No service means no scheduler to wait on; the looper was already idled by deliver.
        if (service == null)
            return;
        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) field(RecordingService.class, "scheduler").get(service);
        // Only the main thread schedules; once the scheduler's due tasks are done and the looper
        // has nothing left, both are quiet.
        while (true) {
            // get() blocks until the no-op has run on the scheduler; the looper is then checked,
            // and if it has work it is run and the round repeats, since that work can schedule
            // more.
            scheduler.submit(() -> { }).get();
            if (shadowOf(Looper.getMainLooper()).isIdle())
                return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Recording> inbox() {
        // A new manager per read keeps the test's view of the database separate from the
        // service's; the list is taken before the manager is closed.
        RecordingsManager manager = new RecordingsManager(app, 2);
        List<Recording> list = manager.getInboxRecordings();
        manager.close();
        return list;
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private String ongoingText() {
        Notification n = notification(1234);
        // Null means there is no ongoing notification; String.valueOf turns a missing text into
        // "null" rather than throwing.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        // setAccessible lets the test read and clear private statics and the service's private
        // scheduler.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The app (and LocalBroadcastManager) keep state in statics, which outlive a test in the sandbox. */
    private static void resetStatics() throws Exception {
        PhoneStateBroadcastReceiver.lastState = 0;
        // lastNumber is private, so it is cleared through reflection, while the public statics are
        // assigned directly.
        field(PhoneStateBroadcastReceiver.class, "lastNumber").set(null, null);
        RecordingService.instance = null;
        RecordingService.state = 0;
        RecordingService.currentState = 0;
        RecordingService.lastCallDirection = 0;
        RecordingNotification.isCallRecording = false;
        // Nulling each singleton makes its getInstance build a new one against this test's
        // application.
        for (Class<?> c : new Class<?>[] {RecordingNotification.class, IgnoredContacts.class, RecordedContacts.class, CallSession.class})
            field(c, "instance").set(null, null);
        // A new LocalBroadcastManager is needed for each application, since the sandbox would
        // otherwise keep the old instance and its receivers.
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        // The cached preference values are cleared so the settings written in setUp and by each
        // test are read fresh.
        field(AppSettings.class, "cachedServiceRun").set(null, null);
        field(AppSettings.class, "cachedBlockRecording").set(null, null);
        AppSettings.recordingOverride = NotificationState.EMPTY;
    }
}
