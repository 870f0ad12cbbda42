/*
 * Runs as an Android background service that turns call-state, Bluetooth and user-toggle
 * broadcasts into starting and stopping a call recording. Local and system broadcasts, and intents
 * passed to onStartCommand, all go to handleIntent, which calls updateState. updateState schedules
 * start or stop work on a one-thread scheduler, and each task posts back to mainHandler, so
 * startCallRecording, startRecorder, stopCall and checkCallEnded run on the main thread. State is
 * shared through static fields (state, currentState, recordingActive, lastCallDirection,
 * bluetoothConnected) and through statics in AppSettings and RecordingNotification. onCreate must
 * run before any intent is handled, because it builds the scheduler, handler, settings and
 * repository that every later step uses.
 */
package com.zentavan.callrecordercore;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.device.DeviceChecks;
import com.zentavan.callrecordercore.device.DeviceInfo;
import com.zentavan.callrecordercore.cloud.CloudClient;
import com.zentavan.callrecordercore.cloud.CloudClientFactory;
import com.zentavan.callrecordercore.cloud.SyncService;
import com.zentavan.prepare.set;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Abstract only because hasShakeSupport is left to a subclass; all recording logic lives here.
 */
public abstract class RecordingService extends Service {
	
	/**
	 * Built in onCreate with no looper argument, so it posts to the thread that ran onCreate,
	 * which for a service is the main thread.
	 */
	private Handler mainHandler;
    private RecordingsManager recordingRepository;

    private CallSettings callSettings;
	/**
	 * Static. Set to 2 when startCallRecording begins and back to 0 when a start is skipped or a
	 * stop is requested; updateState reads it to refuse a second start while one is running.
	 */
	public static int state = 0;
	/**
	 * Last value passed to updateState. handleIntent compares it with RINGING to choose a number
	 * on off-hook, and onDestroy resets it to 0.
	 */
	public static int currentState = 0;
	public static RecordingService instance = null;
	private SensorManager sensorManager;
	private Sensor shakeSensor;
	private ShakeDetector shakeDetector;
	/**
	 * True only when an automatic start saw Bluetooth audio with bluetooth_switch off; that sends
	 * startCallRecording down the skip branch.
	 */
	public static boolean bluetoothConnected = false;
	/**
	 * Saved by automatic starts so that a later manual or Bluetooth-resume start (toast true)
	 * reuses the same direction.
	 */
	public static int lastCallDirection = 0;
	private AudioManager audioManager;
	private SharedPreferences prefs;
    /**
     * Non-null while a start is pending or finished; scheduleStartRecording schedules nothing
     * while it is still pending, and scheduleStopCall cancels it.
     */
    private ScheduledFuture<?> startTask;
    private ScheduledFuture<?> stopTask;
    /**
     * The periodic call-ended check; at most one is pending at a time.
     */
    private ScheduledFuture<?> delayedCheckTask;
    /**
     * One worker thread. Its tasks only post work to mainHandler, so the recording code itself
     * never runs on this thread.
     */
    private ScheduledThreadPoolExecutor scheduler;
    private CloudClient cloudClient;

	private static boolean recordingActive = false;
	
	private DeviceChecks deviceChecks;
    private DeviceInfo phoneInfo;
    
    /**
     * Stays null below API 23, so every use checks it for null first.
     */
    private OverlayRecordButton overlay;
    
    /**
     * A floating record button held in a system window above other apps, shown during calls when
     * manual controls are on.
     */
    private class OverlayRecordButton {
    	
    	private ImageView recordButton;
    	private WindowManager.LayoutParams layoutParams;
    	private View overlayView;
    	/**
    	 * Tracks whether overlayView is currently attached to the WindowManager, so it is added
    	 * and removed at most once.
    	 */
    	private boolean overlayAdded;
    	
    	public OverlayRecordButton() {
    		overlayAdded = false;
    	}
    	
    	/**
    	 * Inflates the overlay once. The close button removes the window, and the record button
    	 * sends the same toggle broadcast as toggleRecording.
    	 */
    	private void initRecordButton() {
    		Logger.logDebug("RecordingService", "initRecordButton");
    		Context context = RecordingService.this;
	        LayoutInflater inflater = context.getSystemService(LayoutInflater.class);
    		overlayView = inflater.inflate(R.layout.overlay, null);
    		recordButton = overlayView.findViewById(R.id.recordButton);
    		
    		ImageView closeButton = overlayView.findViewById(R.id.closeButton);
    		closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeRecordButton();
				}
    		});
    		
    		// TYPE_PHONE draws over other apps. NOT_FOCUSABLE with NOT_TOUCH_MODAL lets keys and
    		// touches outside the button reach the app below.
    		layoutParams = new WindowManager.LayoutParams(
    				WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
    		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    		recordButton.setOnClickListener(
    				new View.OnClickListener() {
    		            /**
    		             * Called when a view has been clicked.
    		             *
    		             * @param v The view that was clicked.
    		             */
    		            @Override
    		            public void onClick(View v) {
    		            	toggleRecording();
    				    }
    		        });
    		// A fresh view is not attached yet; showRecordButton sets the flag once addView
    		// succeeds.
    		overlayAdded = false;
    	}
    	
        /**
         * Does nothing unless the view was added. An IllegalArgumentException from a view that is
         * no longer attached is logged, and the flag is cleared either way.
         */
        private void removeRecordButton() {
        	Logger.logDebug("RecordingService", "removeRecordButtonView");
    		if (overlayAdded) {
    			WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
    			try {
    				wm.removeViewImmediate(overlayView);
    			} catch(IllegalArgumentException e) {
    				Log.d("RecordingService", "Failed to remove on top record button");
    			}
    			overlayAdded = false;
    		}
    	}
    	
    	/**
    	 * Called after addView fails. It tries removeView in case the view was partly attached; an
    	 * IllegalArgumentException there means it was never added and is only logged.
    	 */
    	private void handleOverlayError(WindowManager wm, Exception e) {
    		Logger.logError("RecordingService", "Failed to add screen overlay", e);
    		try {
    			wm.removeView(overlayView);
    		} catch (IllegalArgumentException iae) {
    			Logger.warn("RecordingService", "Probably not added before", iae);
    		}
    	}
    	
    	/**
    	 * Only acts when CallSettings reports manual controls. On failure overlayAdded stays
    	 * false, so the next call tries to add the view again.
    	 */
    	private void showRecordButton() {
    		if (callSettings.isManualControls()) {
	    		if (recordButton == null) {
	    			initRecordButton();
	    		}
	    		if (!overlayAdded) {
	    			WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
	    			try {
	    				wm.addView(overlayView, layoutParams);
	    				overlayAdded = true;
	    			} catch (WindowManager.BadTokenException e) {
	    				handleOverlayError(wm, e);
	    			} catch (SecurityException e) {
	    				handleOverlayError(wm, e);
	    			}
	    		}
	    		// The button starts disabled. updateButtonImage(false) enables it once a start is
	    		// skipped, and updateButtonImage(true) keeps it disabled while recording.
	    		recordButton.setEnabled(false);
	    	}
    	}
    	
    	/**
    	 * Ignored until the view is both built and attached. Sets the icon and enables the button
    	 * only while not recording.
    	 */
    	private void updateButtonImage(boolean recording) {
    		if (recordButton != null && overlayAdded) {
    			if (recording) {
    				recordButton.setImageDrawable(ContextCompat.getDrawable(RecordingService.this.getApplication(), R.drawable.ic_overlay_recording));
    			} else {
    				recordButton.setImageDrawable(ContextCompat.getDrawable(RecordingService.this.getApplication(), R.drawable.ic_overlay_not_recording));
    			}
    			recordButton.setEnabled(!recording);
    		}
    	}
    }

    /**
     * Both preferences must agree: run_in_the_background defaults to false and service_run to
     * true, so a fresh install does not run in the foreground.
     */
    private boolean isBackgroundRunEnabled() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return defaultPrefs.getBoolean("run_in_the_background", false) &&
                defaultPrefs.getBoolean("service_run", true);
    }

    private static final String LOGTAG = "RecordingService";

	public static RecordingService getInstance() {
		return instance;
	}
	
	/**
	 * One receiver for both the local-broadcast actions and the system Bluetooth actions;
	 * everything goes to handleIntent.
	 */
	public final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	handleIntent(context, intent);
		}
    };

	/**
	 * The latest phone number received either as an outgoing call or
	 * from the incoming call state changed
	 */
	private String lastPhoneNumber;

	private CloudClientFactory cloudClientFactory;

	public String label = "";
	/**
	 * Set from the off-hook intent's callDirection extra; 1 and 0 get separate start delays, and
	 * stopCall resets it to 0.
	 */
	public int callDirection = 0;
	/**
	 * Non-null while a recorder exists; onStartCommand only changes the foreground notification
	 * when this is null and the phone is idle.
	 */
	private AudioRecorder recorder = null;
	private Resources resources = null;
    /**
     * Id returned by AudioRecorder.startRecording; 0 means there is no recording to finish.
     */
    int recordingId = 0;
	/**
	 * True from onCreate until the first CALL_NUMBER event. While true, updateState lets a start
	 * through even when state is already 2.
	 */
	public boolean startAllowed = false;

	private Context appContext = null;
	/**
	 * Tells showNotification whether startForeground has already been called for this instance.
	 */
	private boolean foregroundStarted = false;
	private LocalBroadcastManager broadcastManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // stopSelf only asks for the stop, so the setup below still runs for this instance.
        if (!PermissionChecker.hasRequiredPermissions(this)) {
            stopSelf();
        } else if (isBackgroundRunEnabled()) {
            startForegroundNotification();
        }
        this.mainHandler = new Handler();
        recordingActive = false;
        appContext = getBaseContext();
        resources = getResources();
        phoneInfo = new DeviceInfo(this);
        deviceChecks = new DeviceChecks(phoneInfo);
        startTask = null;
        stopTask = null;
        // Core size 1, so scheduled tasks never overlap one another.
        scheduler = new ScheduledThreadPoolExecutor (1);
        // Creates the overlay helper on API 23 and later only.
        getOverlay();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = null;
        // Ten app-defined actions, all sent through LocalBroadcastManager to callReceiver.
        filter = new IntentFilter("zentavan.callrecorder.custom.intent.CONTACTS.LIST");
        broadcastManager.registerReceiver(callReceiver, filter);
        filter = new IntentFilter("zentavan.callrecorder.custom.intent.RECORDING.STATUS.NOTIFICATION");
        broadcastManager.registerReceiver(callReceiver, filter);
        filter = new IntentFilter("zentavan.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
        broadcastManager.registerReceiver(callReceiver, filter);
        filter = new IntentFilter("zentavan.callrecorder.custom.intent.DEFAULT.MODE");
        broadcastManager.registerReceiver(callReceiver, filter);
        filter = new IntentFilter("zentavan.callrecorder.custom.intent.SPEAKER");
        broadcastManager.registerReceiver(callReceiver, filter);
        filter = new IntentFilter("zentavan.callrecorder.custom.intent.REC_SETTINGS_UPDATE");
        broadcastManager.registerReceiver(callReceiver, filter);
        filter = new IntentFilter("zentavan.callrecorder.custom.intent.START.STOP.RECORDING");
        broadcastManager.registerReceiver(callReceiver, filter);
        filter = new IntentFilter("zentavan.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
        broadcastManager.registerReceiver(callReceiver, filter);
        filter = new IntentFilter("zentavan.callrecorder.custom.intent.CALL_NUMBER");
        broadcastManager.registerReceiver(callReceiver, filter);
        filter = new IntentFilter("zentavan.callrecorder.custom.intent.OUTGOING_NUMBER");
        broadcastManager.registerReceiver(callReceiver, filter);
        Logger.logDebug("RecordingService","Receiver registered");
        // Below Honeycomb, ACL link events stand in for A2DP connection changes. These are system
        // broadcasts, so they are registered on the context, not the local manager.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
        	filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            registerReceiver(callReceiver, filter);
            filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(callReceiver, filter);
        } else {
        	filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(callReceiver, filter);
        }
        // Must be set before any Bluetooth broadcast or start runs, since handleIntent and
        // startCallRecording read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (hasShakeSupport()) {
        	sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        	shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	shakeDetector = new ShakeDetector(this);
        	// The listener is registered only when startCallRecording skips a recording. A shake
        	// unregisters it and sends one toggle, unless the override already asks for recording.
        	shakeDetector.setShakeListener(new ShakeDetector.ShakeListener() {
        	    @Override
        	    public void onShake() {
        	    	if(AppSettings.recordingOverride != RecordingNotification.NotificationState.RECORDING){
        	            sensorManager.unregisterListener(shakeDetector);
        	            Intent intent = new Intent();
        	            intent.setAction("zentavan.callrecorder.custom.intent.START.STOP.RECORDING");
        	            broadcastManager.sendBroadcast(intent);
        	        }
        	    }
        	});
        }
        // Lets the first call's start through updateState's gate even if the static state is still
        // 2.
        startAllowed = true;
        AppSettings.selectEdition(appContext);
		RecordingNotification.getInstance(appContext).reset();
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		recordingRepository = new RecordingsManager(this, 1);
		cloudClientFactory = new CloudClientFactory(this);
		// Built after recordingRepository because it takes it; resetCallSettings rebuilds it the
		// same way.
		callSettings = new CallSettings(this, recordingRepository);
	}
    
    /**
     * Has the same effect as the overlay button. Nothing is sent before onCreate has created
     * broadcastManager.
     */
    public void toggleRecording() {
        Intent intent = new Intent();
        intent.setAction("zentavan.callrecorder.custom.intent.START.STOP.RECORDING");
        if (broadcastManager != null) {
        	broadcastManager.sendBroadcast(intent);
        }
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        // The foreground notification is only changed while idle with no recorder, so an active
        // call's notification is left alone.
        if ((recorder == null) && (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
            if (isBackgroundRunEnabled()) {
                startForegroundNotification();
            } else {
                stopForegroundNotification();
            }
        }
        // A null intent, as on a sticky restart, skips handling.
        if (intent != null) {
            handleIntent(this, intent);
        }
        // Uses the Service default return value for the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// Cleared before the stop so isRecordingActive reports false during teardown.
		recordingActive = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stop runs here on the main thread, before the receivers and the repository are
        // closed. Pending start and call-check tasks are dropped and the scheduler thread ends.
        this.stopCall(false,recordingId);
        scheduler.shutdownNow();
        try {
            // Waits up to 2000 ms for the worker thread; if interrupted, shutdownNow is called
            // again and teardown goes on.
            scheduler.awaitTermination(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        	Logger.logDebug("RecordingService","iterrupted");
        	scheduler.shutdownNow();
        }
        currentState = 0;
        RecordingNotification.getInstance(appContext).cancelOngoing();
        // Both registrations are undone, local then system, matching onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
		unregisterReceiver(callReceiver);
        Logger.logDebug("RecordingService","Receiver Unregistered");
		// Closed after stopCall, which still reads and updates recordings.
		recordingRepository.close();
        set.destroyInstance();
		super.onDestroy();
	}

	/**
	 * Central dispatcher for every action this service sees. A null action is logged as "null" and
	 * ignored.
	 */
	private void handleIntent(Context context, Intent intent) {
		String action = intent.getAction();
		String logAction = action;
		if(action == null) {
			logAction = "null";
		}
		Logger.logDebug("RecordingService", "Received Action: " + logAction);
		if (action == null) {
			return;
		}
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Contacts-list, default-mode and refresh actions all rebuild CallSettings so its
		// recording rules are read again.
		if (action.equals("zentavan.callrecorder.custom.intent.CONTACTS.LIST")) {
			System.out.println("GOT THE INTENT");
			this.resetCallSettings();
		} else if (action.equals("zentavan.callrecorder.custom.intent.DEFAULT.MODE")) {
			System.out.println("GOT THE INTENT");
			this.resetCallSettings();
		} else if (action.equals("zentavan.callrecorder.custom.intent.RECORDING.STATUS.NOTIFICATION")) {
			RecordingNotification.getInstance(appContext).refreshNotification();
		} else if (action.equals("zentavan.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION")) {
			RecordingNotification.getInstance(appContext).refreshNewCall();
		} else if (action.equals("zentavan.callrecorder.custom.intent.SPEAKER")) {
			// Only the auto-speaker flag is updated, and it defaults to true when unset.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			callSettings.setAutoSpeaker(prefs.getBoolean("auto_speaker", true));
		} else if (action.equals("zentavan.callrecorder.custom.intent.REC_SETTINGS_UPDATE")) {
			// Reloads settings in place on the existing CallSettings.
			callSettings.loadSettings();
		} else if (action.equals("zentavan.callrecorder.custom.intent.START.STOP.RECORDING")) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
			// Idle while the notification still shows recording means the call end was missed; a
			// synthetic IDLE event runs the normal end-of-call path.
			if(tm.getCallState() == TelephonyManager.CALL_STATE_IDLE &&
					RecordingNotification.getInstance(appContext).showRecording) {
				PhoneStateBroadcastReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
				Intent callStateChanged = new Intent();
				callStateChanged.setAction("zentavan.callrecorder.custom.intent.CALL_NUMBER");
				callStateChanged.putExtra("state", TelephonyManager.CALL_STATE_IDLE);
	            this.handleIntent(this,callStateChanged);
			} else {
				// Otherwise the toggle flips. Example: mid-call with recording skipped,
				// showRecording is false, so the override becomes RECORDING and updateState(2,
				// lastPhoneNumber, true) starts with no delay.
				if(RecordingNotification.getInstance(appContext).showRecording){
                    AppSettings.recordingOverride = RecordingNotification.NotificationState.NOT_RECORDING;
                    this.updateState(0, lastPhoneNumber, true);
                } else {
                    AppSettings.recordingOverride = RecordingNotification.NotificationState.RECORDING;
                    this.updateState(2, lastPhoneNumber, true);
                }
			}

		} else if (action.equals("zentavan.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS")) {
			resetCallSettings();
		} else if (action.equals("zentavan.callrecorder.custom.intent.OUTGOING_NUMBER")) {
			// Kept for later starts, since call-state events may lack a number.
			lastPhoneNumber = intent.getStringExtra("phoneNumber");
		} else if (action.equals("zentavan.callrecorder.custom.intent.CALL_NUMBER")) {
			// A missing state extra defaults to 0, which is IDLE.
			int state = intent.getIntExtra("state", 0);
			String incomingNumber = intent.getStringExtra("phoneNumber");

			// Idle clears the override, the dialog and the stored number, then updateState(0)
			// stops the recording.
			if(state == TelephonyManager.CALL_STATE_IDLE) {
                AppSettings.recordingOverride = RecordingNotification.NotificationState.EMPTY;
                CallSession.getInstance().hideDialog();
                RecordingNotification.getInstance(appContext).onCallEnded();
                lastPhoneNumber = null;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                callDirection = intent.getIntExtra("callDirection", 0);
				// An incoming call answered without a number uses the one stored earlier.
				if (currentState == TelephonyManager.CALL_STATE_RINGING && (incomingNumber == null)) {
                    incomingNumber = lastPhoneNumber;
                }
                RecordingNotification.getInstance(appContext).markIgnored();
			}
			updateState(state, incomingNumber, false);
			// Cleared after every call-state event, so later starts depend only on updateState's
			// check of state.
			startAllowed = false;
		} else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			Logger.logDebug("RecordingService", "ACTION_CONNECTION_STATE_CHANGED");
			// A missing extra gives -1, which matches no case and is ignored.
			switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)) {
			case BluetoothA2dp.STATE_CONNECTED:
				// Only while a call is recording and bluetooth_switch is off: connecting stops the
				// recording with override NOT_RECORDING.
				if (RecordingNotification.isCallRecording && !prefs.getBoolean("bluetooth_switch", false)) {
                    AppSettings.recordingOverride = RecordingNotification.NotificationState.NOT_RECORDING;
                    updateState(0, lastPhoneNumber,true);
                }
				break;
			case BluetoothA2dp.STATE_DISCONNECTED:
                // Disconnecting restarts with toast true, which skips the Bluetooth check and the
                // start delay in startCallRecording.
                if (RecordingNotification.isCallRecording && !prefs.getBoolean("bluetooth_switch", false)) {
                    AppSettings.recordingOverride = RecordingNotification.NotificationState.EMPTY;
                    updateState(2, lastPhoneNumber, true);
                }
                break;
			}
		} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			// Older-API ACL events follow the same rules as the A2DP cases above.
			if (RecordingNotification.isCallRecording && !prefs.getBoolean("bluetooth_switch", false)) {
                AppSettings.recordingOverride = RecordingNotification.NotificationState.NOT_RECORDING;
                updateState(0, lastPhoneNumber,true);
            }
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            if (RecordingNotification.isCallRecording && !prefs.getBoolean("bluetooth_switch", false)) {
                AppSettings.recordingOverride = RecordingNotification.NotificationState.EMPTY;
                updateState(2, lastPhoneNumber, true);
            }
		}
	}

	/**
	 * A new instance is used instead of reloading, so no rule from the old one carries over.
	 */
	private void resetCallSettings() {
        callSettings = new CallSettings(this,recordingRepository);
    }

    /**
     * Routing is switched only when deviceChecks.matchesRuleQ holds. Any failure is ignored so
     * recording still starts.
     */
    private void enableAudioRoute(){
		if (deviceChecks.matchesRuleQ()) {
			try {
				ServiceUtil.enablePlaybackRouting(this);
				ServiceUtil.enableRecordingRouting(this);
			} catch (Exception e){}
		}
	}

	/**
	 * Mirrors enableAudioRoute: the same rule check, and any failure is ignored.
	 */
	private void disableAudioRoute() {
		if (deviceChecks.matchesRuleQ()) {
			try {
				ServiceUtil.disablePlaybackRouting(this);
				ServiceUtil.disableRecordingRouting(this);
			} catch (Exception e){}
		}
	}

	/**
	 * Records currentState even when nothing gets scheduled, and keeps a non-empty number for
	 * state 2 in lastPhoneNumber.
	 */
	public void updateState(int newState, String newNumber, boolean toast) {
		Logger.logDebug("RecordingService", String.format("Current state= %d", newState));
		currentState = newState;
		Resources resources = getResources();
		try {
			if (newState == 2 && newNumber != null && newNumber.length() != 0) {
				lastPhoneNumber = newNumber;
			}
			// A stop always passes. A start passes when no recording is marked (state not 2) or on
			// the first event. Example: state is 2 and startAllowed is false, so updateState(2,
			// ...) does nothing. Other values such as 1 pass but match no case.
			if (newState == 0 || state != 2 || startAllowed) {
				switch (newState) {
					case 2:
                        // A start also needs recording not blocked, the service enabled and the
                        // user_agree_to_terms preference set; if any is missing, nothing happens.
                        if (!AppSettings.isBlockRecording(appContext) && AppSettings.isServiceRun(appContext)) {
                            boolean acceptedTos = ServiceUtil.getBoolPref(
                                    this, "user_agree_to_terms", false);
                            if (acceptedTos) {
                                this.scheduleStartRecording(newNumber, toast);
                            }
                        }
                        break;
					case 0:
						// state is static, so this resets it for every reader of
						// RecordingService.state.
						this.state = newState;
                        RecordingService.recordingActive = false;
                        this.scheduleStopCall(toast,recordingId);
						break;
				}
			}
		} catch (Exception e) {
			Toast.makeText (appContext, resources.getString(R.string.problem_with_the_recording_only_app),
					Toast.LENGTH_LONG).show ();
		}
	}

	/**
	 * Only with immediate_action on: opens the details screen for the latest inbox recording with
	 * count_down set. NEW_TASK is needed because a service starts it.
	 */
	private void showRecordingDetails() {
    	boolean immediateAction = this.prefs.getBoolean("immediate_action", false);
    	if(immediateAction) {
    		Intent notificationIntent = new Intent(this, RecordingDetailsActivity.class);
    		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		Recording recording = this.recordingRepository.getLatestInboxRecording();
    		// With no inbox recording, nothing is opened.
    		if (recording != null) {
    			notificationIntent.putExtra("name", recording.getDisplayName());
    			notificationIntent.putExtra("phoneNumber", recording.getPhoneNumber());
    			notificationIntent.putExtra("time", recording.getDate().getTime());
    			notificationIntent.putExtra("path", recording.getFilePath());
    			notificationIntent.putExtra("id",recording.getId());
    			notificationIntent.putExtra("contactkey", recording.getContactKey());
    			notificationIntent.putExtra("contactid", recording.getContactId());
    			notificationIntent.putExtra("status", recording.getStatus());
    			notificationIntent.putExtra("call_type", recording.getCallType());
    			notificationIntent.putExtra("duration", recording.getDuration());
    			notificationIntent.putExtra("cloud_location", recording.getCloudLocation());
    			notificationIntent.putExtra("cloud_path", recording.getCloudPath());
    			notificationIntent.putExtra("cloud_meta_path", recording.getCloudMetaPath());
    			notificationIntent.putExtra("count_down", true);
    			ServiceUtil.startActivitySafely(this.appContext, notificationIntent, "RecordingService");
    		}
    	}
	}

    /**
     * Runs on the main thread. Manual and Bluetooth-resume starts (toast true) reuse
     * lastCallDirection, while automatic starts save theirs for them.
     */
    private void startCallRecording(String newNumber, boolean toast) {
        boolean bluetoothDetected = audioManager.isBluetoothA2dpOn() ||
                audioManager.isBluetoothScoOn();
        recordingActive = true;
        if (toast) {
            callDirection = lastCallDirection;
        } else {
            lastCallDirection = callDirection;
        }
        // Counts every start attempt, including ones that are later skipped.
        incrementRateCounter();
        String phoneNumber = "";
        // For direction 1 an empty number falls back to lastPhoneNumber. A null result becomes "",
        // so AppSettings.callPhoneNumber is never null after this.
        if ((newNumber == null || newNumber.length() == 0)
                && callDirection == 1) {
            phoneNumber = lastPhoneNumber;
        } else {
            phoneNumber = newNumber;
        }
        if (phoneNumber == null || phoneNumber.length() == 0) {
        	phoneNumber = "";
        }
        AppSettings.callPhoneNumber = phoneNumber;
        state = 2;
        // The speaker turns on only when auto speaker is set and the rules would record this call;
        // stopCall turns it off again.
        if (callSettings.isAutoSpeaker() &&
                callSettings.shouldRecord(callDirection, AppSettings.callPhoneNumber, AppSettings.recordingOverride)) {
            audioManager.setSpeakerphoneOn(true);
        }

        // Only automatic starts with bluetooth_switch off treat Bluetooth audio (A2DP or SCO) as a
        // reason to skip.
        if (!toast && !prefs.getBoolean("bluetooth_switch", false) &&
                bluetoothDetected) {
            bluetoothConnected = true;
            AppSettings.setBluetoothMessageFlag(this.appContext, true);
        } else {
            bluetoothConnected = false;
        }
        // Stores what this start saw about Bluetooth and the switch setting, with a date stamp
        // when Bluetooth was found.
        ServiceUtil.setBoolPref(appContext,
                "last-bluetooth-detected", bluetoothDetected);
        ServiceUtil.setBoolPref(appContext,
                "last-bluetooth-switch",
                ServiceUtil.getBoolPref(appContext, "bluetooth_switch", false));
        if (bluetoothDetected) {
            ServiceUtil.setStringPref(appContext,
                    "bluetooth-detected-date",
                    ServiceUtil.getDateStamp());
        }
        if (overlay != null) {
        	overlay.showRecordButton();
        }
        // The probe never shows a toast here; its result is saved, with a date stamp when it is
        // true.
        boolean wifiCallingAvailable = this.isWifiCallingAvailable(false);
        if(wifiCallingAvailable) {
            ServiceUtil.setBoolPref(this,
            		"usr_msg_wifi_calling_visible", true);
        }
        ServiceUtil.setBoolPref(appContext,
                "last-wifi-calling-available", wifiCallingAvailable);
        if(wifiCallingAvailable) {
            ServiceUtil.setStringPref(appContext,
                    "wifi-calling-available-date",
                    ServiceUtil.getDateStamp());
        }
        // Records when Bluetooth did not block and the rules allow this direction, number and
        // override.
        if (!bluetoothConnected &&
                callSettings.shouldRecord(callDirection, AppSettings.callPhoneNumber, AppSettings.recordingOverride)) {
            // Asterisks become x in the number given to the recorder, e.g. "*31#555" becomes
            // "x31#555".
            startRecorder(AppSettings.callPhoneNumber.replace('*','x'));
        } else {
            // On the skip path the shake listener is armed so the user can still start recording
            // by shaking.
            if (hasShakeSupport() && prefs.getBoolean("shake_enable", false)) {
                sensorManager.registerListener(
                        shakeDetector, shakeSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
            // Undoes the state = 2 above so a later start is not blocked by updateState.
            state = 0;
            RecordingNotification.getInstance(appContext).onRecordingSkipped();
            if (overlay != null) {
            	overlay.updateButtonImage(false);
            }
        }
    }

    /**
     * If a start is already pending, this call is dropped. Manual starts use delay 0. Automatic
     * starts take a per-direction delay from ServiceUtil.getCallDelay, or 0 for an unknown
     * direction.
     */
    private void scheduleStartRecording(final String phoneNumber,
                                            final boolean toast) {
        Logger.logDebug("RecordingService", "schedule startRecording");
    	if (startTask == null || startTask.isCancelled() || startTask.isDone()) {
	
	        int delay;
            String numberToRecord = phoneNumber;
	        if (!toast) {
	        	switch (this.callDirection) {
	        	case 1:
                    // For direction 1 the stored number is used even when a number was passed in.
                    numberToRecord = this.lastPhoneNumber;
	        		delay = ServiceUtil.getCallDelay(appContext, 1);
                    break;
	        	case 0:
	        		delay = ServiceUtil.getCallDelay(appContext, 0);
                    break;
	        	default:
	        		delay = 0;
	        	}	
	        } else {
	            delay = 0;
	        }
			Logger.logDebug("RecordingService", String.format("delay = %d", delay));
            final String scheduledText = numberToRecord;
	        // The worker thread only waits out the delay, then posts the actual start to the main
	        // thread.
	        startTask = scheduler.schedule(new Runnable() {
	
	                @Override
	                public void run() {
		                mainHandler.post(new Runnable() {
		
		                    @Override
		                    public void run() {
		                    	startCallRecording(scheduledText, toast);
		                    }
		                });
	                }
	        },delay, TimeUnit.MILLISECONDS);
    	}
    }

    /**
     * Enables audio routing first, then creates the recorder; recordingId is set only if
     * startRecording returns.
     */
    private void startRecorder(String phoneNumber) {
        Logger.logDebug("RecordingService", "startRecording");
        this.enableAudioRoute();
        recorder = new AudioRecorder(this, recordingRepository, phoneNumber, callDirection);
        Logger.logDebug("RecordingService", "AudioRecorder created");
        try {
            recordingId = recorder.startRecording(callDirection);
            // The periodic idle check runs only for the manufacturer given by
            // ServiceUtil.rot13Prefix, and only on API 23 and later.
            if (phoneInfo.getManufacturer().equalsIgnoreCase(ServiceUtil.rot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7))
                    && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
                scheduleCallCheck();
            }
            Logger.logDebug("RecordingService", "Recording stated");
            RecordingNotification.getInstance(appContext).onCallStarted();
            if (overlay != null) {
            	overlay.updateButtonImage(true);
            }
            Logger.logDebug("RecordingService", "recording notification");
        } catch (SQLiteException e) {
        	Toast.makeText(appContext, AppSettings.appName + 
        			": Error 2453",
					Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			// Only an IOException whose message contains "start failed" shows the toast. Every
			// IOException turns the speaker off and clears recorder, so stopCall skips the
			// teardown.
			if (e.getMessage() != null && e.getMessage().contains("start failed")) {
				Toast.makeText(appContext, getResources().getString(R.string.problem_with_the_recording_only_app),Toast.LENGTH_LONG).show();
			}
			if (callSettings.isAutoSpeaker()) {
	            audioManager.setSpeakerphoneOn(false);
	        }
			e.printStackTrace();
        	recorder = null;
		} catch (Exception e) {
			Logger.logDebug("RecordingService","Recording failed", e);
		}
		Logger.logDebug("RecordingService", "startRecording Done");
	}

    /**
     * Example: the call goes idle before the start delay runs out, cancel succeeds, and the method
     * returns with no stop, since nothing was started.
     */
    private void scheduleStopCall(final boolean toast, final int recordId) {

        Logger.logDebug("RecordingService", "schedule stopCall");

        if (startTask != null) {
        	if (startTask.cancel(false)) {
        		startTask = null;
        		return;
            } else if (startTask.isDone() || startTask.isCancelled()) {
            	startTask = null;
        	}
        }

        // A pending call-ended check is cancelled so it cannot fire after this stop.
        if (delayedCheckTask != null) {
        	if (delayedCheckTask.cancel(false)) {
        		delayedCheckTask = null;
            } else if (delayedCheckTask.isDone() || delayedCheckTask.isCancelled()) {
            	delayedCheckTask = null;
        	}
        }

        // Zero delay; the hop through the worker thread and mainHandler still makes stopCall run
        // on the main thread.
        stopTask = scheduler.schedule(new Runnable() {

            @Override
            public void run() {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                	stopCall(toast,recordId);
                }
            });
            }
        },0, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs only while the notification shows recording. If the phone is idle, it runs the same
     * path as a real IDLE event; otherwise it schedules the next check.
     */
    private void checkCallEnded() {
    	boolean isRecording = RecordingNotification.getInstance(appContext).showRecording;
    	if (isRecording) {
    		TelephonyManager tm = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
    		int callState = tm.getCallState();
    		if (callState == TelephonyManager.CALL_STATE_IDLE) {
    			PhoneStateBroadcastReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
    			Intent callStateChanged = new Intent();
    			callStateChanged.setAction("zentavan.callrecorder.custom.intent.CALL_NUMBER");
    			callStateChanged.putExtra("state", TelephonyManager.CALL_STATE_IDLE);
    			this.handleIntent(this,callStateChanged);
    		} else {
    			scheduleCallCheck();
    		}
    	}
    }

    // Re-checks every 5 seconds whether the call has ended while still recording
    private void scheduleCallCheck() {
        // A new check is scheduled only when none is pending; each run of checkCallEnded schedules
        // the next.
        if (delayedCheckTask == null || delayedCheckTask.isCancelled() || delayedCheckTask.isDone()) {
            long callCheckDelay = 5000L;
            delayedCheckTask = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkCallEnded();
                        }
                    });
                }
            }, callCheckDelay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the main thread, the recorder teardown included, so a start posted after this stop
     * finds the recorder, direction and id already cleared.
     */
    private void stopCall(final boolean toast, final int recordId) {
    	
    	// The overlay is removed when the notification says no call is recording; otherwise only
    	// its button is reset.
    	if (overlay != null) {
	    	if (!RecordingNotification.isCallRecording) {
	    		overlay.removeRecordButton();
	    	} else {
	    		overlay.updateButtonImage(false);
	    	}
    	}

        // Routing is switched back even when there is no recorder.
        this.disableAudioRoute();
        Logger.logDebug("RecordingService", "stopCall");
        if(recorder != null) {
            try {
                try {
                    recorder.stopRecording();
                } catch (IllegalStateException e) {
                    Logger.logDebug("RecordingService", "Recording already stopped");
                }
                if (callSettings.isAutoSpeaker()) {
                    audioManager.setSpeakerphoneOn(false);
                }
                try {
                    // Duration is filled in only for a real id; any failure just leaves it unset.
                    if (recordId != 0) {
                        Recording recording = recordingRepository.getRecording(recordId);
                        updateDuration(recording);
                    }
                } catch (Exception ex) {
                    // we won't show the duration then
                }
                Log.v(LOGTAG, "lastCallerNumber = " + lastPhoneNumber);
                // The not-recording notice is skipped when the override is EMPTY, as after a
                // normal call end.
                if (RecordingNotification.NotificationState.EMPTY != AppSettings.recordingOverride) {
                    RecordingNotification.getInstance(appContext).onNotRecording();
                }
                recordingRepository.updateWidget();
            } catch (IOException e) {
            }
            // Cleared before the save decision, so a start posted after this finds no recorder.
            recorder = null;
            // A recording is kept only when shouldRecordNumber agrees and a non-zero id
            // was returned. It is queued for upload, and a sync started, only if the cloud
            // client is linked or syncing and auto-save is on.
            if (callSettings.shouldRecordNumber(callDirection, AppSettings.callPhoneNumber) && recordId != 0) {
                recordingRepository.markSaved(recordId);
                cloudClient = cloudClientFactory.getClient();
                if (cloudClient != null) {
                    cloudClient.refresh();
                }
                if ((cloudClient != null) && (cloudClient.isLinked() ||
                        cloudClient.isSyncing()) &&
                        AppSettings.isAutoSaveToCloud(this)) {
                    Recording recording = recordingRepository.getRecording(recordId);
                    recordingRepository.markForUpload(recording);
                    recordingRepository.onClose();
                    SyncService.start(this, 1);
                }
            }
            // Reset so the next call's off-hook event supplies its own direction.
            callDirection = 0;
            // Reads the recordingId field, not the recordId passed in, and then resets it.
            if (recordingId != 0) {
                showRecordingDetails();
            }
            recordingId = 0;
        }

        // Drops a shake listener armed by a skipped start.
        if (hasShakeSupport() && prefs.getBoolean("shake_enable", false)) {
            sensorManager.unregisterListener(shakeDetector);
        }

        Logger.logDebug("RecordingService", "stopCall Done");
    }

    /**
     * Converts the stored path before probing it. A duration of -1 means it could not be read, and
     * nothing is stored then.
     */
    private void updateDuration(Recording recording) {
        if (recording != null) {
            int id = recording.getId();
            String path = ServiceUtil.toSdcardPath(recording.getFilePath());
            int duration = ServiceUtil.getMediaDuration(appContext, path);
            if (duration != -1) {
                updateRecordingDuration(id, duration);
            }
        }
    }

    /**
     * A database failure here is only logged, so stopping still finishes.
     */
    private void updateRecordingDuration(int id, int duration) {
        try {
            recordingRepository.updateRecordingDuration(id, duration);
        } catch (SQLiteException e) {
            Logger.logError(LOGTAG, "Failed to update recording duration", e);
        }
    }

	/**
	 * Stops counting at 100000; e.g. 99999 becomes 100000 and then stays there. commit writes
	 * synchronously.
	 */
	private void incrementRateCounter() {
		int rate = prefs.getInt("rate_counter", 0);
		if (rate < 100*1000){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("rate_counter", rate + 1);
			editor.commit();
		}
	}

	/**
	 * Tapping the notification opens the main activity class that AppSettings.selectEdition picks
	 * for this edition.
	 */
	public void startForegroundNotification() {
		AppSettings.selectEdition(this);
		Class<?> cls = AppSettings.mainActivityClass;
		Intent notificationIntent = new Intent(this, cls);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setColor(ContextCompat.getColor(this, R.color.appthemePrimaryColorDark));
		builder.setSmallIcon(R.drawable.icon_notification);
		builder.setContentTitle(getResources().getString(R.string.call_recorder));
		builder.setContentText(getResources().getString(R.string.ready_to_record_your_calls));
		builder.setContentIntent(contentIntent);
		builder.setOngoing(true);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		Notification notification = builder.build();
		showNotification(notification);
	}

	/**
	 * The first call makes the service foreground with id 1234. Later calls post to the same id
	 * through RecordingNotification, which replaces the shown content.
	 */
	public void showNotification(Notification notification) {
        if (!foregroundStarted) {
    		startForeground(1234, notification);
    		foregroundStarted = true;
        } else {
        	RecordingNotification.getInstance(appContext).notify(notification, 1234);
        }
	}

	/**
	 * Leaves the foreground only when background running is off; otherwise it shows the ready
	 * notification again.
	 */
	public void stopForegroundNotification() {
		if (!isBackgroundRunEnabled()) {
            stopForeground(true);
            foregroundStarted = false;
        } else {
            startForegroundNotification();
        }
	}

    /**
     * Reads the flag kept by RecordingNotification, not this class's recordingActive.
     */
    public static boolean isCallRecording() {
    	return RecordingNotification.isCallRecording;
    }

    public static boolean isRecordingActive() {
		return recordingActive;
	}
	
	/**
	 * Looks up a no-argument isWifiCallingAvailable method by reflection. getDeclaredMethod only
	 * sees methods declared on the concrete TelephonyManager class, not inherited ones. A missing
	 * method or a failed call returns false.
	 */
	private boolean isWifiCallingAvailable(boolean showToast) {
		TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		if(tm != null){
			Method isWifiCallingMethod = null;
			Class<?> telephonyClass = tm.getClass();
			Class[] parameter = new Class[0];
			boolean wifiCallingAvailable = false;
			
	        try {
	            isWifiCallingMethod = telephonyClass.getDeclaredMethod("isWifiCallingAvailable", parameter);
	        } 
	        catch (NoSuchMethodException e) {
	        	Logger.logError("RecordingService", "isWifiCallingAvailable method NOT found");
	        } 

			if(isWifiCallingMethod != null){
				Logger.logDebug("RecordingService", "isWifiCallingAvailable method found");
		        try {
		        	wifiCallingAvailable = (Boolean)isWifiCallingMethod.invoke(tm);
		        	Logger.logDebug("RecordingService", String.format("isWifiCallingAvailable = %s", wifiCallingAvailable));
		        	if(showToast){
		        		if(wifiCallingAvailable){
                            Toast.makeText(
                                getApplicationContext(),
                                "Wifi calling is available!!",
                                Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(
                                getApplicationContext(),
                                "Wifi calling NOT available",
                                Toast.LENGTH_LONG).show();
                        }
		        	}
		        	return wifiCallingAvailable;
		        }  catch (InvocationTargetException  | IllegalAccessException e) {
		        	Logger.logError("RecordingService", "isWifiCallingAvailable method could not be invoked");
		        }
			}
		}
		return false;
	}

	// The on-top record button is only available from API 23 on
	public OverlayRecordButton getOverlay() {
		// Returns null below API 23. Otherwise it creates one helper on first use and returns the
		// same instance afterwards.
		OverlayRecordButton result = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (overlay == null) {
				overlay = new OverlayRecordButton();
			}
			result = overlay;
		}
		return result;
	}

	/**
	 * Decides whether onCreate sets up the accelerometer, and gates every register and unregister
	 * of the shake listener.
	 */
	public abstract boolean hasShakeSupport();

}
