/*
 * Creates and upgrades the SQLite database that holds call recordings, a settings table and three
 * contact lists. It also sets up or rewrites the shared preferences that belong with each schema
 * version. onCreate builds the full schema in one step and writes first-run defaults. onUpgrade
 * runs a chain of independent checks on oldVersion, so an install several versions behind runs
 * every newer step in ascending order. Each ALTER TABLE step catches its own exception, so a
 * failing column addition does not stop the later steps. DeviceChecks rules and the current SDK
 * level decide several device-specific preference changes.
 */
package com.zentavan.callrecordercore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.audio.PresetManager;
import com.zentavan.callrecordercore.device.DeviceChecks;
import com.zentavan.callrecordercore.device.DeviceInfo;

import java.util.Date;
import java.util.Locale;

public class RecordingDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Kept so that onCreate and onUpgrade, which only receive the database, can make preference,
	 * package-manager and service calls.
	 */
	Context context;
	private Resources resources = null;

	public RecordingDatabaseHelper(Context context, String name, CursorFactory factory, int version)
	{
		super(context, name, factory, version);

		this.resources = context.getResources();
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The edition must be selected before hasProFeatures is read below, because that flag
		// picks the defaults XML file and the alert message box default.
		AppSettings.selectEdition(this.context);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int apiVersion = DeviceInfo.getSdkVersion();

		// With readAgain false, setDefaultValues only writes defaults the first time it runs, so
		// values the user already stored are kept.
		if (AppSettings.hasProFeatures)
			PreferenceManager.setDefaultValues(context, R.xml.preferences_pro, false);
		else
			PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

		// A fresh database gets every column, including ContactName, the cloud columns and
		// RecordingDuration, so none of the onUpgrade blocks is needed for it. Id is an INTEGER
		// PRIMARY KEY, so SQLite fills it with the rowid when an insert leaves it out.
		db.execSQL("create table recordings(Id integer "+
				"PRIMARY KEY, PhoneNumber char(20), ContactName NVARCHAR default '', Name char(20), FilePath varchar, "+
			"Date integer, "+
			"Status integer default 0, "+
			"CommentSubject NVARCHAR default '',"+
			"Comment NVARCHAR default '',"+
			"CallType int default 0, "+
			"Duration varchar default '',"+
			"CloudLocation integer default 0, "+
			"CloudPath NVARCHAR default '', "+
				"CloudMetaPath NVARCHAR default '', "+
				"RecordingDuration int default -1"+
			");");
		// name is the primary key, so the table holds at most one row per setting name.
		db.execSQL("create table settings(name char(20) PRIMARY KEY, value char(60));");
		db.execSQL("create table contacts_to_record(contact_id long default 0, contact_key varchar default '');");
		db.execSQL("create table contacts_to_ignore(contact_id long default 0, contact_key varchar default '');");
		createContactsToAutosaveTable(db);
		// These flags are only set on creation, where the contact tables already have contact_key.
		// The upgrade path (oldVersion < 79) adds the column and starts UtilsIntentService
		// instead.
		ServiceUtil.setBoolPref(context, "db-upgrade-contacts-to-ignore-flag", true);
		ServiceUtil.setBoolPref(context, "db-upgrade-contacts-to-record-flag", true);
		ServiceUtil.setBoolPref(context, "db-upgrade-contacts-to-auto-save-flag", true);

		// Writes rate_flag, rate_counter 0 and threshold 400 only when rate_flag is absent.
		ensureRateDefaults();
		Editor editor = sharedPreferences.edit();
		if (AppSettings.hasProFeatures)
			editor.putBoolean("recording_notification_alert_messagebox", true);
		else
			editor.putBoolean("recording_notification_alert_messagebox", false);
		editor.commit();
		DeviceInfo deviceInfo = new DeviceInfo(context);
		editor.putBoolean("call_subject_comments", true);
		editor.commit();

		ServiceUtil.setBoolPref(context,"show-disclaimer", true);
		ServiceUtil.applyPlayerWorkaround(context);
		DeviceChecks checker = new DeviceChecks(deviceInfo);

		// This is the same rule E plus API 26 (O) check as the oldVersion < 124 step, so new and
		// upgraded installs both get the low-level player on those devices.
		if (checker.matchesRuleE() && apiVersion >= Build.VERSION_CODES.O)
		{
			ServiceUtil.enableLowLevelPlayer(context);
		}

		String deviceName = deviceInfo.getModel();

		// The model name is compared with two strings built by rot13Prefix. On a match, a new
		// install turns the Bluetooth switch on, while the oldVersion < 127 step reacts to the
		// same match with clearSdkVersion.
		if (checker.matchesRuleA() && apiVersion >= Build.VERSION_CODES.O)
		{
			if (deviceName.contains(ServiceUtil.rot13Prefix("FZ-T960St_AUDIO_MODE", 8)) || deviceName.contains(ServiceUtil.rot13Prefix("FZ-T965St_AUDIO_MODE", 8)))
			{
				ServiceUtil.setBoolPref(context, "bluetooth_switch", true);
			}
		}
	}

	/**
	 * Each block tests only oldVersion, so several blocks can run in one call. For example,
	 * oldVersion 80 skips every block up to and including < 80, then runs < 84, < 85 and every
	 * later one.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		DeviceInfo deviceInfo = new DeviceInfo(this.context);
		DeviceChecks checks = new DeviceChecks(deviceInfo);

		// The first few blocks use inclusive comparisons (n >= oldVersion), so version 3 itself
		// runs this block; the later blocks use a strict oldVersion < n.
		if (3 >= oldVersion)
		{
			ensureRateDefaults();
		}

		if (4 >= oldVersion)
		{

			// Table creation catches its own exception, so an existing contacts_to_autosave table
			// does not block the column additions below.
			createContactsToAutosaveTable(db);

			try
			{
				db.execSQL("alter table recordings ADD COLUMN CommentSubject NVARCHAR default '';");
			} catch (Exception e) {}

			try
			{
				db.execSQL("alter table recordings ADD COLUMN Comment NVARCHAR default '';");
			} catch (Exception e) {}

			try
			{
				// Existing rows receive CallType 2 from this default, whereas the column created
				// in onCreate defaults to 0.
				db.execSQL("alter table recordings ADD COLUMN CallType int default 2;");
			} catch (Exception e) {}
		}

		if (19 >= oldVersion)
		{
			Editor editor = sharedPreferences.edit();
			editor.putBoolean("recording_notification_alert_messagebox", true);
			editor.putBoolean("recording_status_notification", true);
			editor.commit();
		}

		if (32 >= oldVersion)
		{
			try
			{
				db.execSQL("alter table recordings ADD COLUMN Duration varchar default '';");
			} catch (Exception e) {}

		}

		if (36 >= oldVersion)
		{
			try
			{
				db.execSQL("alter table recordings ADD COLUMN CloudPath NVARCHAR default '';");
			}
			catch (Exception e) {}

			try
			{
				db.execSQL("alter table recordings ADD COLUMN CloudLocation int default 0;");
			}
			catch (Exception e) {}

			try
			{
				db.execSQL("alter table recordings ADD COLUMN CloudMetaPath NVARCHAR default '';");
			}
			catch (Exception e) {}

			Editor editor = sharedPreferences.edit();
			editor.commit();
			editor.putBoolean(new String(AppSettings.encodedKeyThree), false);
			editor.commit();
		}

		if (oldVersion < 39)
		{
			// Enables ConnectivityBroadcastReceiver through the package manager; see
			// setReceiverEnabled.
			setReceiverEnabled(true);
		}

		if (oldVersion < 48)
		{
			try
			{
				db.execSQL("alter table recordings ADD COLUMN ContactName NVARCHAR default '';");
			} catch (Exception e) {}

			// The sync time and both FlagStore flags are reset together in the same step as the
			// ContactName column is added.
			AppSettings.setLastSyncTime(context, new Date());
			FlagStore.setFlag(this.context, FlagStore.primaryFlag.intValue(), false);
			FlagStore.setFlag(this.context, FlagStore.secondaryFlag.intValue(), false);
		}

		if (oldVersion < 51)
		{
			// Example: a stored counter of 500 is above 410, so it drops to 350 with threshold
			// 400. If rate_flag is also false, the later put in the same editor overwrites that
			// threshold with 1400.
			int rateCounter = sharedPreferences.getInt("rate_counter", 0);
			boolean rateFlag = sharedPreferences.getBoolean("rate_flag", true);
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (rateCounter > 410)
			{
				editor.putInt("rate_counter", 350);
				editor.putInt("rate_counter_threshold", 400);
			}

			if (!rateFlag)
			{
				editor.putInt("rate_counter_threshold", 1400);
			}

			editor.commit();
		}

		if (oldVersion < 56)
		{
			// Only a stored threshold of exactly 1000 is reset to 400; a missing key reads as 400
			// and nothing is written.
			int thresholdCounter = sharedPreferences.getInt("rate_counter_threshold", 400);

			if (1000 == thresholdCounter)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("rate_counter_threshold", 400);
				editor.commit();
			}
		}

		if (oldVersion < 57)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("checkbox_counter_auto_save_to_cloud", 0);

			if (!AppSettings.hasProFeatures)
				editor.putBoolean("auto_save_to_cloud_pro", false);

			editor.commit();
		}

		if (oldVersion < 63)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.commit();
			editor.putString("app-theme", "1");
			editor.commit();
		}

		if (oldVersion < 64)
		{
			if (AppSettings.proEdition)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("shake_value", AppSettings.shakeValue);
				editor.commit();
			}
		}

		if (oldVersion < 79)
		{
			// All three column checks run before any column is added. A missing table makes
			// hasColumn return false, and the ALTER that follows then fails and is only logged.
			boolean rebuildIgnoreTable = !hasContactKeyColumn(db, "contacts_to_ignore");
			boolean rebuildRecordTable = !hasContactKeyColumn(db, "contacts_to_record");
			boolean rebuildAutosaveTable = !hasContactKeyColumn(db, "contacts_to_autosave");

			if (rebuildIgnoreTable)
				addContactKeyColumn(db, "contacts_to_ignore");

			if (rebuildRecordTable)
				addContactKeyColumn(db, "contacts_to_record");

			if (rebuildAutosaveTable)
				addContactKeyColumn(db, "contacts_to_autosave");

			// The service is started with action 8 whether or not any column was missing.
			Intent intent = new Intent(context, UtilsIntentService.class);
			intent.putExtra("action", 8);
			context.startService(intent);
		}

		if (oldVersion < 80)
		{
			String audioSourceStr = sharedPreferences.getString("audio_source",
					ServiceUtil.getDefaultAudioSourceString());

			// The voice-call checker starts only on rule R devices whose stored audio source is
			// MIC or VOICE_COMMUNICATION. With nothing stored, the source comes from
			// getDefaultAudioSourceString.
			if (checks.matchesRuleR() && (audioSourceStr.equals(String.valueOf(MediaRecorder.AudioSource.MIC)) || audioSourceStr.equals(String.valueOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION))))
			{
				ServiceUtil.initVoiceCallChecker(context);
			}

			// Only a limit stored as exactly "40" is raised to "100"; any other value is left as
			// it is.
			if (sharedPreferences.getString("inbox_max_rec_limit", "100").equals("40"))
			{
				resetInboxMaxRecLimit(sharedPreferences);
			}
					}

		if (oldVersion < 84)
		{
			try
			{
				// Blanks ContactName in every row; a failure is only logged and the upgrade goes
				// on.
				db.execSQL("UPDATE recordings SET ContactName='';");
			}
			catch (Exception ex)
			{
				Log.e("RecordingsManager", "Failed to update contact name", ex);
			}
		}

		if (oldVersion < 85)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(new String(AppSettings.encodedKeyTwo), 0);editor.commit();
					}

		if (oldVersion < 86)
		{
			if (checks.matchesRuleS())
			{
				// The visibility flag and the measuring timestamp are reset only while the message
				// counter is still 0.
				int counter = ServiceUtil.getIntPref(context, "bat-optimization-message-counter", 0);

				if (counter == 0)
				{
					ServiceUtil.setBoolPref(context, "bat-optimization-message-visible", false);
					ServiceUtil.setLongPref(context, "start-measure-time-stamp", 0L);
				}
			}
		}

		if (oldVersion < 89)
		{
			if (checks.matchesRuleT())
			{
				ServiceUtil.initVoiceCallChecker(context);
			}
		}

		if (oldVersion < 95)
		{
			try
			{
				// setVoiceCallPending is inside the try, so it runs only if the column was added.
				// A failure is logged and the audio-source check below still runs.
				db.execSQL("alter table recordings ADD COLUMN recordingduration int default -1;");
				ServiceUtil.setVoiceCallPending(true);
			}
			catch (SQLiteException e)
			{
				Logger.logError("RecordingDatabaseHelper", "insert recordingduration to table recordings", e);
			}

			if (ServiceUtil.isSdkAtLeast(Build.VERSION_CODES.M))
			{
				// audio_source must hold a decimal integer; Integer.valueOf throws
				// NumberFormatException otherwise.
				int audioSource = Integer.valueOf(ServiceUtil.getStringPref(context, "audio_source", String.valueOf(MediaRecorder.AudioSource.VOICE_CALL)));

				if (audioSource == MediaRecorder.AudioSource.VOICE_CALL)
				{
					ServiceUtil.initVoiceCallChecker(context);
				}
			}
		}

		if (oldVersion < 107)
		{
			PresetManager recorder = ServiceUtil.getPresetManager(context);

			// getPresetManager may return null here, so the preset's audio method is only read
			// when a manager exists; method 3 leads to clearSdkVersion.
			if (recorder != null && recorder.getCurrentPreset().getAudioMethod() == 3)
			{
				deviceInfo.clearSdkVersion();
			}
		}

		if (oldVersion < 108)
		{
			if (deviceInfo != null && checks != null)
			{
				int currentSdk = DeviceInfo.getSdkVersion();
				// Only API 23 (M) and 24 (N) are handled; any other level leaves the switch
				// unchanged. On M, rule C, D or E alone is enough, or A together with M; on N,
				// only C, D or E.
				switch (currentSdk)
				{
					case Build.VERSION_CODES.M:
						if (checks.matchesRuleC() || checks.matchesRuleD() || checks.matchesRuleE())
							deviceInfo.clearSdkVersion();
						else if (checks.matchesRuleA() && checks.matchesRuleM())
							deviceInfo.clearSdkVersion();
						break;

					case Build.VERSION_CODES.N:
						if (checks.matchesRuleC() || checks.matchesRuleD() || checks.matchesRuleE())
							deviceInfo.clearSdkVersion();
						break;
				}
			}
		}

		if (oldVersion < 110)
		{
			int amp = ServiceUtil.getIntPref(this.context, "low-level-recording-gain-decibels", 0);

			// Gain is capped at 20 dB. For example, a stored 35 is written back as 20, and that
			// capped value is also used below as the loudness level.
			if (amp > 20)
			{
				amp = 20;
				ServiceUtil.setIntPref(this.context, "low-level-recording-gain-decibels", amp);
			}

			// presets_list, audio_source and file_type are stored as strings and must parse as
			// integers, or parseInt throws. A presets index of -1 takes the manual branch below.
			int presetsIdx = Integer.parseInt(ServiceUtil.getStringPref(this.context, "presets_list", String.format("%d", 0)));
			int audioSource = Integer.parseInt(ServiceUtil.getStringPref(this.context, "audio_source", ServiceUtil.getDefaultAudioSourceString()));
			int fileType = Integer.parseInt(ServiceUtil.getStringPref(this.context, "file_type", ServiceUtil.getDefaultFileTypeString()));
			PresetManager recorder = ServiceUtil.getPresetManager(this.context);

			if (presetsIdx != -1)
			{
				// enable loudness level presets and automatic configuration
				ServiceUtil.setIntPref(this.context, "loudness_level_presets", amp);
				ServiceUtil.setBoolPref(this.context, "automatic_configuration_switch", true);
				// The default preset is applied first in every case, even for an index that
				// matches none of the cases below.
				recorder.applyDefaultPreset(false);

				// Maps old preset indexes to new preset numbers, partly by audio source. For
				// example, old index 3 with MIC on API 11 or later becomes preset 4, any other
				// source becomes 5, and below API 11 it becomes 3. Indexes 5 and 6 share one
				// mapping.
				switch (presetsIdx)
				{
					case 0:
						ServiceUtil.initVoiceCallChecker(this.context);
						recorder.applyPreset(0, true);
						break;

					case 1:
						recorder.applyPreset(1, true);
						break;

					case 2:
						if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
							if (audioSource == MediaRecorder.AudioSource.MIC)
								recorder.applyPreset(2, true);
							else
								recorder.applyPreset(3, true);
						else
							recorder.applyPreset(2, true);

						break;

					case 3:
						if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
							if (audioSource == MediaRecorder.AudioSource.MIC)
								recorder.applyPreset(4, true);
							else
								recorder.applyPreset(5, true);
						else
							recorder.applyPreset(3, true);

						break;

					case 4:
						if (audioSource == MediaRecorder.AudioSource.MIC)
							recorder.applyPreset(6, true);
						else
							recorder.applyPreset(7, true);

						break;

					case 5:
					case 6:
						if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION)
							recorder.applyPreset(7, true);
						else
							recorder.applyPreset(6, true);

						break;
                }
			}
			else
			{
				ServiceUtil.setBoolPref(this.context, "automatic_configuration_switch", false);
				ServiceUtil.setIntPref(this.context, "loudness_level", amp);
				// audioMethod starts at 1, so a file type outside the listed cases keeps method 1.
				// For example, file type 2 (MPEG_4) or 4 gives method 2, while 0, 1 or 3 give 1.
				int audioMethod = 1;

				switch (fileType)
                {
					case MediaRecorder.OutputFormat.DEFAULT:
					case MediaRecorder.OutputFormat.THREE_GPP:
					case 3:
						audioMethod = 1;
						break;

					case MediaRecorder.OutputFormat.MPEG_4:
						audioMethod = 2;
						break;

					case 4:

						audioMethod = 2;
						break;
                }

				ServiceUtil.setStringPref(this.context, "audio_method", String.valueOf(audioMethod));
				ServiceUtil.setStringPref(this.context, "audio_method_view", String.valueOf(audioMethod));
				ServiceUtil.setStringPref(this.context, "audio_source_view", String.valueOf(audioSource));
			}

			// File type 4 is rewritten to 3 only after the manual branch chose its method from the
			// old value, so there it still produced method 2.
			if (fileType == 4)
				ServiceUtil.setStringPref(this.context, "file_type", String.valueOf(3));
		}

		if (oldVersion < 112)
		{
			ServiceUtil.setBoolPref(this.context, "bat-optimization-message-visible", false);
			ServiceUtil.applyPlayerWorkaround(this.context);
			int currentSdk = DeviceInfo.getSdkVersion();

			// Only API 25 devices matching rule N plus A or G get clearSdkVersion and automatic
			// configuration. Every other device copies its call delays (default 500 and 1000) into
			// the preset delay keys.
			if (currentSdk == Build.VERSION_CODES.N_MR1 && checks.matchesRuleN() && (checks.matchesRuleA() || checks.matchesRuleG()))
			{
				deviceInfo.clearSdkVersion();
				ServiceUtil.setBoolPref(this.context, "automatic_configuration_switch", true);
			}
			else
			{
				int delayCallIn = ServiceUtil.getIntPref(this.context, "delay_call_in", 500);
				int delayCallOut = ServiceUtil.getIntPref(this.context, "delay_call_out", 1000);
				ServiceUtil.setIntPref(this.context, "delay_call_in_presets", delayCallIn);
				ServiceUtil.setIntPref(this.context, "delay_call_out_presets", delayCallOut);
			}
		}

		if (oldVersion < 113)
		{
			// Copies the three voice-call test values into their -presets keys, so the preset keys
			// start from the current values.
			boolean val = ServiceUtil.getBoolPref(this.context, "audio-source-voice-call-enabled", false);
			ServiceUtil.setBoolPref(this.context, "audio-source-voice-call-enabled-presets", val);
			val = ServiceUtil.getBoolPref(this.context, "audio-source-voice-call-test-done", false);
			ServiceUtil.setBoolPref(this.context, "audio-source-voice-call-test-done-presets", val);
			int intVal = ServiceUtil.getIntPref(this.context, "audio-source-voice-call-test-counter", 0);
			ServiceUtil.setIntPref(this.context, "audio-source-voice-call-test-counter-presets", intVal);

			if (ServiceUtil.getBoolPref(this.context, "automatic_configuration_switch", false))
			{
				int currentSdk = DeviceInfo.getSdkVersion();

				// This part runs only with automatic configuration on, on a device not matching
				// rule U, at API 24, 25 or 26. presets_list defaults to -1 here, which matches
				// none of 0, 6 or 7.
				if (!checks.matchesRuleU() && (currentSdk == Build.VERSION_CODES.N || currentSdk == Build.VERSION_CODES.N_MR1 || currentSdk == Build.VERSION_CODES.O))
				{
					int presetIdx = Integer.parseInt(ServiceUtil.getStringPref(this.context, "presets_list", String.format("%d", -1)));

					if (presetIdx == 0
							|| presetIdx == 6 || presetIdx == 7)
					{
						int presetAudioMethod = Integer.parseInt(ServiceUtil.getStringPref(this.context, "audio_method_presets", String.valueOf(1)));
						PresetManager recorder = ServiceUtil.getPresetManager(this.context);

						// Audio method 3 only reapplies delays from the current gain, and only on
						// API 25 with gain enabled. For other methods, preset 0 is reset to
						// defaults, the voice-call test is reset and loudness is set to 0.
						if (presetAudioMethod == 3)
						{
							if (currentSdk == Build.VERSION_CODES.N_MR1 && recorder.isGainEnabled(true, 0))
							{
								int gain = recorder.getGain();
								recorder.applyDelays(gain, true);
							}
						}
						else
						{
							if (presetIdx == 0)
							{
								recorder.applyDefaultPreset(true);
								ServiceUtil.resetVoiceCallTest(this.context, true);
								recorder.saveLoudnessLevel(0, true);
								recorder.applyDefaultDelays(true);
							}
						}
					}
				}
			}
		}

		if (oldVersion < 114)
		{
			// Inverts the old disable_bt value; with nothing stored, disable_bt reads true, so
			// Bluetooth ends up off.
			boolean enableBt = !ServiceUtil.getBoolPref(this.context, "disable_bt", true);
			ServiceUtil.setBoolPref(this.context, "bluetooth_switch", enableBt);
		}

		if (oldVersion < 115)
		{
			int currentSdk = DeviceInfo.getSdkVersion();

			if (checks.matchesRuleH() && currentSdk == Build.VERSION_CODES.O_MR1)
			{
				PresetManager recorder = ServiceUtil.getPresetManager(this.context);
				recorder.applyDefaultPreset(true);
				ServiceUtil.resetVoiceCallTest(this.context, true);
			}
		}

		if (oldVersion < 119)
		{
			ServiceUtil.setBoolPref(this.context, "user_agree_to_terms", true);
		}

		if (oldVersion < 124)
		{
			int currentSdk = DeviceInfo.getSdkVersion();

			if (checks.matchesRuleE() && currentSdk >= Build.VERSION_CODES.O)
			{
				ServiceUtil.enableLowLevelPlayer(this.context);
			}
		}

		if (oldVersion < 127)
		{
			int sdkVersion = DeviceInfo.getSdkVersion();
			String deviceName = deviceInfo.getModel();

			if (checks.matchesRuleA() && sdkVersion >= Build.VERSION_CODES.O)
			{
				if (deviceName.contains(ServiceUtil.rot13Prefix("FZ-T960St_AUDIO_MODE", 8)) || deviceName.contains(ServiceUtil.rot13Prefix("FZ-T965St_AUDIO_MODE", 8)))
				{
					deviceInfo.clearSdkVersion();
				}
			}
		}
	}

	/**
	 * The enabled state set here persists across restarts, and DONT_KILL_APP keeps the app's
	 * process running after the change.
	 */
	private void setReceiverEnabled(boolean enabled)
	{
		PackageManager manager = context.getApplicationContext().getPackageManager();
		manager.setComponentEnabledSetting
				(
						new ComponentName(context, ConnectivityBroadcastReceiver.class),

						enabled
								? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
								: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,

						PackageManager.DONT_KILL_APP
				);
	}

	/**
	 * Shared by onCreate and the oldVersion <= 4 step. Any exception, including the table already
	 * existing, is swallowed, so a second call has no effect.
	 */
	private void createContactsToAutosaveTable(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("create table contacts_to_autosave(contact_id long default 0," + "contact_key varchar default '');");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Only rate_flag is checked: if it exists, rate_counter and its threshold are not written,
	 * even when they are missing.
	 */
	private void ensureRateDefaults()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		boolean rateDefaultsStored = preferences.contains("rate_flag");

		// Update rate counters
		if (!rateDefaultsStored)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("rate_flag", true);
			editor.putInt("rate_counter", 0);
			editor.putInt("rate_counter_threshold", 400);
			editor.commit();
		}
	}

	private boolean hasContactKeyColumn(SQLiteDatabase db, String tableName)
	{
		return hasColumn(db, tableName, "contact_key");
	}

	/**
	 * The LIMIT 0 query returns no rows but still reports the table's column names. The table name
	 * is concatenated into the SQL, so callers pass only fixed names. Any failure, such as a
	 * missing table, is logged and reported as false, and the cursor is closed on both paths.
	 */
	private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName)
	{
		boolean result = false;
		Cursor cursor = null;

		try
		{
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			int columnIndex = cursor.getColumnIndex(columnName);
			result = columnIndex != -1;
		}
		catch (Exception ex)
		{
			Log.e("RecordingDatabaseHelper", "column check", ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}

	private void addContactKeyColumn(SQLiteDatabase db, String tableName)
	{
		addColumn(db, tableName, "contact_key");
	}

	private void addColumn(SQLiteDatabase db, String tableName, String columnName)
	{
		try
		{
			// Locale.US keeps the SQL text independent of the device locale. A failure, such as
			// adding a column that already exists, is logged instead of thrown.
			db.execSQL(String.format(Locale.US, "alter table %s ADD COLUMN %s varchar default '';", tableName, columnName));
		}
		catch (SQLException e)
		{
			Log.e("RecordingDatabaseHelper", tableName + " table name", e);
		}
	}

	private static void resetInboxMaxRecLimit(SharedPreferences sharedPreferences)
	{
		Editor editor = sharedPreferences.edit();
		editor.putString("inbox_max_rec_limit", "100");
		editor.commit();
	}
}
