/*
 * Reads device identity from android.os.Build and JVM system properties and builds a plain-text
 * diagnostic report from it, together with recording settings held in shared preferences.
 * saveLastCall records the parameters of a finished call under "last-" keys. buildReport later
 * reads those keys alongside the current settings and the defaults, and prints the last-call
 * section only when the "last-call-done" flag that saveLastCall sets is true. The report text
 * builds up in a static string through clearReport, appendLine and appendLineIf, and buildReport
 * resets that string at the start of each run.
 */
package com.zentavan.callrecordercore.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.zentavan.callrecordercore.AppSettings;
import com.zentavan.callrecordercore.RecordingsManager;
import com.zentavan.callrecordercore.ServiceUtil;

public class DeviceInfo {
	private Context context = null;
	public final int variant = 0;
	private static Boolean cachedOsFlag = null;
	private static Boolean cachedAppFlag = null;
	/**
	 * Static, so every instance writes into the same buffer, which is why buildReport clears it
	 * before appending.
	 */
	private static String report = "";

	public DeviceInfo(Context context) {
		this.context = context;
	}

	public String getOsVersion() {
		return System.getProperty("os.version");
	}

	/**
	 * Static so that SdkLevelMatcher can read the level without using its DeviceInfo argument.
	 */
	public static int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public String getDevice() {
		return android.os.Build.DEVICE;
	}

	public String getModel() {
		return android.os.Build.MODEL;
	}

	public String getProduct() {
		return android.os.Build.PRODUCT;
	}

	public String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	public String getBrand() {
		return android.os.Build.BRAND;
	}

	public String getIncrementalVersion() {
		return android.os.Build.VERSION.INCREMENTAL;
	}

	public String getHardware() {
		return android.os.Build.HARDWARE;
	}

	public String getArchitecture() {
		return System.getProperty("os.arch");
	}

	@Override
	public String toString() {
		return String.format("Device: %s\nModel: %s\nOS Version: %s\nSDK level: %d\nProduct: %s\n",
				getDevice(), getModel(), getOsVersion(), getSdkVersion(), getProduct());
	}

	/**
	 * Stores the current level under "device-version-sdk". clearSdkVersion writes 0, the same
	 * value getSavedSdkVersion returns when nothing was saved, so the two cases read the same.
	 */
	public void saveSdkVersion() {
		ServiceUtil.setIntPref(context, "device-version-sdk", DeviceInfo.getSdkVersion());
	}

	public void clearSdkVersion() {
		ServiceUtil.setIntPref(context, "device-version-sdk", 0);
	}

	public int getSavedSdkVersion() {
		return ServiceUtil.getIntPref(context, "device-version-sdk", 0);
	}

	public String buildReport() {
		// These defaults serve three roles: fallbacks for the saved last-call delays, fallbacks
		// for the current delays, and the values on the "Delay default" line.
		int defaultDelayIn = ServiceUtil.getDefaultCallDelay(this.context, 0);
		int defaultDelayOut = ServiceUtil.getDefaultCallDelay(this.context, 1);

		// buildDevicePreset is called once for each of these three values, and together they fill
		// the DEF group of the Current params line.
		int defaultAudioMethod = ServiceUtil.getPresetManager(this.context).buildDevicePreset().getAudioMethod();
		int defaultAudioSource = ServiceUtil.getPresetManager(this.context).buildDevicePreset().getAudioSource();
		int defaultFileType = ServiceUtil.getPresetManager(this.context).buildDevicePreset().getFileType();
		// Stays -1 unless the last saved call was made with automatic configuration on, which
		// saveLastCall records in "last-configuration-switch".
		int presetNumber = -1;
		if (ServiceUtil.getBoolPref(this.context, "last-configuration-switch", false)) {
			presetNumber = ServiceUtil
					.getIntPref(this.context, "last-preset-number", presetNumber);
		}

		int mode = ServiceUtil.getIntPref(this.context, "last-audio-method",
				ServiceUtil.getDefaultAudioMethod());
		int source = ServiceUtil.getIntPref(this.context, "last-audio-source",
				ServiceUtil.getDefaultAudioSource());
		int lastFileType = ServiceUtil.getIntPref(this.context, "last-audio-format",
				ServiceUtil.getDefaultFileType());
		int delayCallIn = ServiceUtil.getIntPref(this.context, "last-recording-delay_call_in",
				defaultDelayIn);
		int delayCallOut = ServiceUtil
				.getIntPref(this.context, "last-recording-delay_call_out", defaultDelayOut);
		int lastLoudness = ServiceUtil.getIntPref(this.context, "last-loudness-level", 0);
		boolean lastWifiCalling = ServiceUtil
				.getBoolPref(this.context, "last-wifi-calling-available", false);
		boolean lastBluetoothDetected = ServiceUtil
				.getBoolPref(this.context, "last-bluetooth-detected", false);
		boolean lastBluetoothSwitch = ServiceUtil.getBoolPref(this.context, "last-bluetooth-switch", true);

		int currentPresetIndex = -1;
		String currentFileTypeText = ServiceUtil
				.getStringPref(this.context, "file_type", ServiceUtil.getDefaultFileTypeString());
		// The file type is stored as a string, and a stored value that isn't a whole number makes
		// parseInt throw NumberFormatException and ends the report; the other parseInt calls below
		// behave the same way.
		int currentFileType = Integer.parseInt(currentFileTypeText);

		boolean isSourceBluetooth = ServiceUtil.getBoolPref(this.context, "bluetooth_switch", false);

		String inactiveSettingsText = "";

		String version = this.getAppVersion();
		String osVersion = this.getOsVersion();
		TelephonyManager tManager = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tManager.getNetworkOperatorName();

		int voiceVal = ServiceUtil.isVoiceCallEnabled(this.context) ? 1 : 0;
		// Defaults to 2 when the key is absent; saveLastCall writes 0 for each call it saves.
		int advRecVal = ServiceUtil.getIntPref(this.context, "last-adv-recording-worked", 2);

		boolean advVal = ServiceUtil.getBoolPref(this.context, "is-adv-rec-works", false);

		// A non-empty literal, so the Cloud line below is always appended.
		String cloudInfo = "test";

		String wifiCallingDate = ServiceUtil.getStringPref(this.context, "wifi-calling-available-date",
				"");
		String bluetoothDetectedDate = ServiceUtil.getStringPref(this.context, "bluetooth-detected-date", "");

		// Current settings, kept apart from the values saved for the last call
		int currentMode;
		int currentAudioSource;
		int currentLoudness;
		int currentDelayIn;
		int currentDelayOut;

		boolean automaticConfiguration = ServiceUtil
				.getBoolPref(this.context, "automatic_configuration_switch", false);
		// With automatic configuration on, the current values come from the "_presets" keys and
		// the preset index is filled in. Otherwise the plain keys are used, and
		// inactiveSettingsText records the "_view" method and source.
		if (automaticConfiguration) {
			currentPresetIndex = ServiceUtil.getPresetManager(this.context).getCurrentPresetIndex();

			currentMode = Integer.parseInt(ServiceUtil.getStringPref(this.context,
					"audio_method_presets", String.valueOf(1)));
			currentAudioSource = Integer.parseInt(ServiceUtil.getStringPref(this.context,
					"audio_source_presets", ServiceUtil.getDefaultAudioSourceString()));

			currentLoudness = ServiceUtil.getIntPref(this.context, "loudness_level_presets", ServiceUtil
					.getDefaultLoudnessLevel());

			currentDelayIn = ServiceUtil.getIntPref(this.context, "delay_call_in_presets",
					defaultDelayIn);
			currentDelayOut = ServiceUtil.getIntPref(this.context, "delay_call_out_presets",
					defaultDelayOut);
		} else {
			currentMode = Integer.parseInt(ServiceUtil.getStringPref(this.context, "audio_method",
					ServiceUtil.getDefaultAudioMethodString()));

			currentAudioSource = Integer.parseInt(ServiceUtil.getStringPref(this.context, "audio_source",
					ServiceUtil.getDefaultAudioSourceString()));

			currentLoudness = ServiceUtil.getIntPref(this.context, "loudness_level", ServiceUtil
					.getDefaultLoudnessLevel());

			currentDelayIn = ServiceUtil.getIntPref(this.context, "delay_call_in", defaultDelayIn);
			currentDelayOut = ServiceUtil.getIntPref(this.context, "delay_call_out", defaultDelayOut);

			int modeNotActive = Integer.parseInt(ServiceUtil.getStringPref(this.context,
					"audio_method_view", ServiceUtil.getDefaultAudioMethodString()));

			int sourceNotActive = Integer.parseInt(ServiceUtil.getStringPref(this.context,
					"audio_source_view", ServiceUtil.getDefaultAudioSourceString()));
			// The two digits are joined with no separator: view method 1 and source 4 give "DIS:
			// 14".
			inactiveSettingsText = String.format("DIS: %d%d", modeNotActive, sourceNotActive);
		}

		// Has to run first, because the static buffer still holds the previous report.
		this.clearReport();
		this.appendLine(String.format("Version: %s", version));
		this.appendLine(String.format("Android version: %s", getSdkVersion()));
		this.appendLine(String.format("Manufacturer: %s", this.getManufacturer()));
		this.appendLine(String.format("Model: %s", this.getModel()));
		this.appendLine(String.format("Hardware: %s", this.getHardware()));
		this.appendLine(String.format("Architecture: %s", this.getArchitecture()));

		this.appendLine(String.format("Time: %s", ServiceUtil.getTimestampWithOffset()));

		this.appendLine(String.format("Device: %s", this.getDevice()));
		this.appendLine(String.format("Brand: %s", this.getBrand()));
		this.appendLine(String.format("Product: %s", this.getProduct()));
		this.appendLine(String.format("OS Version: %s", osVersion));
		this.appendLine(String.format("Version incremental: %s", this.getIncrementalVersion()));
		this.appendLine(String.format("Carrier: %s", carrier));

		this.appendLine(String.format("Saved: %d", this.getSavedRecordingCount()));
		this.appendLineIf(String.format("Cloud: %s", cloudInfo), !cloudInfo.isEmpty());

		if (ServiceUtil.getBoolPref(this.context, "last-call-done", false)) {
			// Values run together as digits: preset -1, method 1, source 4, file type 2, voice 1,
			// adv 0 and works false give "Call params: -1142 VC: 100".
			this.appendLine(String.format("\nCall params: %d%d%d%d VC: %d%d%d", presetNumber, mode,
					source, lastFileType, voiceVal, advRecVal, (advVal ? 1 : 0)));
			// Delays are stored in milliseconds and shown in seconds with one decimal in the
			// default locale: 2500 becomes "2.5", and 1250 rounds half-up to "1.3".
			float convertedDelayIn = (float) delayCallIn / 1000.0F;
			float convertedDelayOut = (float) delayCallOut / 1000.0F;
			String delay = String.format("Delay in: %s out: %s", String.format("%.1f",
					convertedDelayIn), String.format("%.1f", convertedDelayOut));
			this.appendLine(delay);

			this.appendLine(String.format("Loudness: %d", lastLoudness));
			// Each of these lines appears only when its detected flag is true, so the wifi line
			// always prints "true".
			this.appendLineIf(String.format("wifi calling: %s", String.valueOf(lastWifiCalling)), lastWifiCalling);
			this.appendLineIf(String
					.format("bt: %s %s", String.valueOf(lastBluetoothSwitch), String.valueOf(lastBluetoothDetected)), lastBluetoothDetected);
		}

		// currentPresetIndex is -1 here unless automatic configuration is on.
		this.appendLine(String.format("\nCurrent params: %d%d%d%d DEF: %d%d%d %s", currentPresetIndex, currentMode,
				currentAudioSource, currentFileType, defaultAudioMethod, defaultAudioSource, defaultFileType, inactiveSettingsText));

		float convertedDelayIn = (float) defaultDelayIn / 1000.0F;
		float convertedDelayOut = (float) defaultDelayOut / 1000.0F;
		String delay = String.format(
				"Delay default in: %s out: %s",
				String.format("%.1f", convertedDelayIn),
				String.format("%.1f", convertedDelayOut));
		this.appendLine(delay);

		convertedDelayIn = (float) currentDelayIn / 1000.0F;
		convertedDelayOut = (float) currentDelayOut / 1000.0F;
		delay = String.format("Delay in: %s out: %s", String.format("%.1f", convertedDelayIn),
				String.format("%.1f", convertedDelayOut));
		this.appendLine(delay);

		this.appendLine(String.format("Loudness: %d", currentLoudness));
		this.appendLineIf(String.format("wifi calling time: %s", wifiCallingDate), !wifiCallingDate.isEmpty());
		// isSourceBluetooth prints as true or false ahead of the stored time, and the line appears
		// only when a bluetooth time string is stored.
		this.appendLineIf(String.format("bt time: %s %s", isSourceBluetooth, bluetoothDetectedDate), !bluetoothDetectedDate
				.isEmpty());

		// Strings are immutable, so a later buildReport replaces the static buffer but does not
		// change the text already returned.
		return report;
	}

	private void clearReport() {
		report = "";
	}

	private void appendLine(String newLog) {
		this.appendLineIf(newLog, true);
	}

	/**
	 * The first line is stored as it is and each later line is joined with "\n", so the report
	 * never starts with a newline; lines that begin with "\n" themselves produce a blank
	 * separator.
	 */
	private void appendLineIf(String newLogLine, boolean shouldAppend) {
		if (shouldAppend) {
			if (report.isEmpty()) {
				report = newLogLine;
			} else {
				report = String.format("%s\n%s", report, newLogLine);
			}
		}
	}

	/**
	 * Joins the version name, "P" or "F" from AppSettings.proEdition, and the version code: name
	 * "3.1", free edition and code 42 give "3.1F42". If the package lookup fails, the result stays
	 * empty.
	 */
	private String getAppVersion() {
		String result = "";

		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			String version = info.versionName;
			int code = info.versionCode;
			String versionType = AppSettings.proEdition ? "P" : "F";
			result = String.format("%s%s%d", version, versionType, code);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return result;
	}

	/**
	 * Opens the recordings store for reading only long enough to count the saved entries, then
	 * closes it.
	 */
	private int getSavedRecordingCount() {
		RecordingsManager recordingsManager = new RecordingsManager(context);
		recordingsManager.openReadable();
		int result = recordingsManager.getSavedCount();
		recordingsManager.close();

		return result;
	}

	/**
	 * Writes all last-call values through one editor and saves them with commit(), which is
	 * synchronous, so buildReport sees them as soon as this method returns.
	 */
	public static void saveLastCall(Context context, int audioMethod, int audioSource,
			int fileType, int currentConfigNumber, int loudnessLevel, int delayCallIn,
			int delayCallOut) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		prefs.putBoolean("last-call-done", true);
		prefs.putInt("last-audio-method", audioMethod);
		prefs.putInt("last-audio-source", audioSource);
		prefs.putInt("last-audio-format", fileType);

		// Copies the current automatic-configuration switch; buildReport uses it later to choose
		// between printing last-preset-number and -1.
		prefs.putBoolean("last-configuration-switch", ServiceUtil.getBoolPref(context,
				"automatic_configuration_switch", false));
		prefs.putInt("last-preset-number", currentConfigNumber);
		prefs.putInt("last-loudness-level", loudnessLevel);
		prefs.putInt("last-recording-delay_call_in", delayCallIn);
		prefs.putInt("last-recording-delay_call_out", delayCallOut);
		// Sets the advanced-recording result to 0 for each new call, and buildReport prints it in
		// the VC group.
		prefs.putInt("last-adv-recording-worked", 0);
		prefs.commit();
	}

}
