/*
 * Keeps an ordered, index-addressed list of PresetConfig entries and writes the chosen entry's
 * source, method, delays and loudness into preferences through ServiceUtil. BasePreset fills the
 * list once and puts the device-built ExtendedPreset from buildDevicePreset at index 0. The
 * selected index is stored in the presets_list preference and read back by getCurrentPresetIndex.
 * Each save takes an ap flag: true writes the keys ending in _presets, while false writes the
 * plain keys and resets the matching _view key to 0, which isGainEnabled later reads.
 */
package com.zentavan.callrecordercore.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import com.zentavan.callrecordercore.ServiceUtil;
import com.zentavan.callrecordercore.device.DeviceChecks;
import com.zentavan.callrecordercore.device.DeviceInfo;

import java.util.ArrayList;

/**
 * This class handles aspects of preset configuration including the means of
 * determining the best preset for the current device.
 */
public class PresetManager {

    /**
     * Static, so every new PresetManager replaces it for all instances; buildDevicePreset reads
     * the model from it.
     */
    private static DeviceInfo deviceInfo = null;
    private Context context = null;
    /**
     * Position is the identity of a preset: applyPreset, the presets_list preference and
     * isGainEnabled all address entries by index.
     */
    private ArrayList<PresetConfig> presets = null;

    private DeviceChecks audioCaps = null;

    public PresetManager(Context context) {

        this.context = context;
        deviceInfo = new DeviceInfo(context);
        audioCaps = new DeviceChecks(deviceInfo);
        presets = new ArrayList<>();
    }

    // factor out add preset with defaults for delays and file type
    public void addPreset(int as, int am) {
        // File type 0 and, through the three-argument PresetConfig constructor, delays 500 and
        // 1000.
        addPresetWithFileType(as, am, 0);
    }

    // another factor out add preset method with defaults for delays
    private void addPresetWithFileType(int as, int am, int ft) {
        PresetConfig pc = new PresetConfig(as, am, ft);
        presets.add(pc);
    }

    /**
     * File type is fixed at 0 here.
     */
    public void addPresetWithDelays(int as, int am, int din, int dout) {
        PresetConfig pc = new PresetConfig(as, am, 0, din, dout);
        presets.add(pc);
    }

    public void addExtendedPreset(int as, int am, int ft, int g, int din, int dout) {
        ExtendedPreset ep = new ExtendedPreset(as, am, ft, g, din, dout);
        presets.add(ep);
    }

    // applies the first stored preset, which is the one built for this device
    public void applyDefaultPreset(boolean ap) {
        this.applyPreset(0, ap);
    }

    public void applyPreset(int p, boolean ap) {
        applyPresetAndRemember(p, ap, false);
    }

    /**
     * An index at or past the end applies nothing, but with ap set and reset clear it is still
     * saved as the selection; a negative index throws from ArrayList.get. reset suppresses only
     * the write of the index, not the applying.
     */
    public void applyPresetAndRemember(int p, boolean ap, boolean reset) {
        if (p < this.presets.size()) {
            PresetConfig pc = this.presets.get(p);
            this.applyPresetConfig(pc, ap);
        }

        if (ap) {
            if (!reset) {
                ServiceUtil.setStringPref(context, "presets_list", String.format("%d", p));
            }
        }
    }

    public PresetConfig getPreset(int p) {
        PresetConfig pc = null;

        if (this.presets != null) {
            // presets is never null after construction, so this check does not catch an empty
            // list: an out-of-range p throws IndexOutOfBoundsException rather than returning null.
            pc = this.presets.get(p);
        }

        return pc;
    }

    public PresetConfig getCurrentPreset() {
        PresetConfig pc = null;

        // Only values below -1 give null here, because getCurrentPresetIndex maps -1 to 0; an
        // index past the end throws.
        int p = this.getCurrentPresetIndex();
        if (p >= 0) {
            pc = this.presets.get(p);
        }

        return pc;
    }

    public int getCurrentPresetIndex() {
        // The preference is stored as text by applyPresetAndRemember, and a non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        int p = Integer.valueOf(ServiceUtil.getStringPref(context, "presets_list", String.format("%d", 0)));
        return (p != -1 ? p : 0);
    }

    private void applyPresetConfig(PresetConfig pc, boolean ap) {
        int am = pc.getAudioMethod();

        saveAudioSource(pc.getAudioSource(), ap);
        saveAudioMethod(am, ap);

        // Only on SDKs below JELLY_BEAN is file_type overwritten: method 2 picks 2 and every other
        // method picks 1, whatever the entry's own file type.
        if (ServiceUtil.isSdkBelow(Build.VERSION_CODES.JELLY_BEAN)) {
            if (am == 2) {
                ServiceUtil.setStringPref(context, "file_type", String.valueOf(2));
            } else {
                ServiceUtil.setStringPref(context, "file_type", String.valueOf(1));
            }
        }
    }

    /**
     * This tests whether the gain of the first preset applies to the
     * current selection.
     *
     * @param audioPresetMode whether the preset list is in use
     * @param listSelection this tests type of preset selected
     * @return true if the device check passes, the selection points to the
     * first preset and its gain != 0
     */
    public boolean isGainEnabled(boolean audioPresetMode, int listSelection) {
        boolean gainEnabled = false;
        // Defaults to 1 when unset, which fails the manual-mode test below; saveAudioMethod with
        // ap false sets it to 0.
        int audioMethod = Integer.parseInt(ServiceUtil.getStringPref(context, "audio_method_view", String.valueOf(1)));

        if (audioCaps.matchesRuleP()) {

            // Manual mode needs audio_method_view 0, and preset mode needs the selection on index
            // 0; for example, selection 0 with a device gain of 6 gives true, and selection 2
            // gives false.
            if ((!audioPresetMode && audioMethod == 0) ||
                    (audioPresetMode && listSelection == 0)) {

                // The cast relies on index 0 holding the ExtendedPreset that BasePreset adds
                // first; an empty list throws at getPreset(0) before the null check is reached.
                ExtendedPreset ep = (ExtendedPreset) this.getPreset(0);
                if (ep != null) {
                    gainEnabled = ep.getGain() != 0;
                }
            }
        }
        return gainEnabled;
    }

    /**
     * This retrieves the gain of the first stored preset
     *
     * @return the gain of the first preset, or 0 if there is none
     */
    public int getGain() {
        int gain = 0;

        // Same reliance on index 0 being an ExtendedPreset; on an empty list getPreset(0) throws
        // instead of this method returning 0.
        ExtendedPreset ep = (ExtendedPreset) this.getPreset(0);
        if (ep != null) {
            gain = ep.getGain();
        }
        return gain;
    }

    /**
     * This retrieves the count of stored presets
     *
     * @return total number of presets
     */
    public int getPresetCount() {
        return presets.size();
    }

    // commit audio source selection to preferences
    private void saveAudioSource(int as, boolean ap) {
        if (ap) {
            ServiceUtil.setStringPref(context, "audio_source_presets", String.valueOf(as));
        } else {
            ServiceUtil.setStringPref(context, "audio_source", String.valueOf(as));
            ServiceUtil.setStringPref(context, "audio_source_view", String.valueOf(0));
        }
    }

    // commit audio method setting to preferences
    private void saveAudioMethod(int am, boolean ap) {
        if (ap) {
            ServiceUtil.setStringPref(context, "audio_method_presets", String.valueOf(am));
        } else {
            ServiceUtil.setStringPref(context, "audio_method", String.valueOf(am));
            ServiceUtil.setStringPref(context, "audio_method_view", String.valueOf(0));
        }
    }

    public void applyDefaultDelays(boolean ap) {
        this.applyDelays(0, ap);
    }

    // commit loudness level setting to preferences
    public void saveLoudnessLevel(int i, boolean ap) {

        // The file type doubles as the loudness level: an entry built with file type 10, as the M
        // branch of buildDevicePreset does, writes 10 to the chosen key and to
        // low-level-recording-gain-decibels, which is written whatever ap is.
        PresetConfig pc = this.presets.get(i);

        int loudnessLevel = pc.getFileType();

        if (ap) {
            ServiceUtil.setIntPref(context, "loudness_level_presets", loudnessLevel);
        } else {
            ServiceUtil.setIntPref(context, "loudness_level", loudnessLevel);
        }

        ServiceUtil.setIntPref(context, "low-level-recording-gain-decibels", loudnessLevel);
    }

    public void applyDelays(int i, boolean ap) {

        PresetConfig pc = this.presets.get(i);
        // getDelay applies the method 1 override, so method 1 entries always save 500 and 1000,
        // while a method 3 entry built with 2000 and 3000 saves those.
        int din = pc.getDelay(0), dout = pc.getDelay(1);

        saveDelays(ap, din, dout);
    }

    public void resetDelays() {
        // Writes only the manual-mode keys, so the keys ending in _presets keep their values.
        saveDelays(false, 500, 1000);
    }

    private void saveDelays(boolean ap, int din, int dout) {

        // Each delay goes to both a default key and a current key with the same value.
        if (ap) {
            ServiceUtil.setIntPref(context, "delay_call_in_default_presets", din);
            ServiceUtil.setIntPref(context, "delay_call_in_presets", din);
            ServiceUtil.setIntPref(context, "delay_call_out_default_presets", dout);
            ServiceUtil.setIntPref(context, "delay_call_out_presets", dout);
        } else {
            ServiceUtil.setIntPref(context, "delay_call_in_default", din);
            ServiceUtil.setIntPref(context, "delay_call_in", din);
            ServiceUtil.setIntPref(context, "delay_call_out_default", dout);
            ServiceUtil.setIntPref(context, "delay_call_out", dout);
        }
    }

    // picks audio source, method, file type, gain and delays from the SDK level and device checks
    public ExtendedPreset buildDevicePreset() {
        // Defaults are method 1, MIC source, file type 0, delays 500 and 1000, and no gain.
        int am = 1, as = MediaRecorder.AudioSource.MIC, ft = 0, din = 500, dout = 1000, gain = 0;
        // The SDK level alone picks the branch, and levels outside M through O_MR1 take the
        // default case.
        int sdk = DeviceInfo.getSdkVersion();

        switch (sdk) {
            case Build.VERSION_CODES.M:
                // Checks run top to bottom and the first match wins; only the first three branches
                // move away from method 1, the first to method 2 with file type 10, which
                // saveLoudnessLevel later writes as the loudness level.
                if (audioCaps.matchesRuleF() && audioCaps.matchesRuleO()) {
                    am = 2;
                    ft = 10;
                    as = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                } else if ((audioCaps.matchesRuleN() || audioCaps.matchesRuleL()) &&
                        (audioCaps.matchesRuleA() || audioCaps.matchesRuleG() ||
                                audioCaps.matchesRuleI() || audioCaps.matchesRuleL())) {
                    am = 3;
                    gain = 6;
                    as = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                } else if (audioCaps.matchesRuleN() && audioCaps.matchesRuleJ()) {
                    am = 3;
                    gain = 6;
                    as = MediaRecorder.AudioSource.MIC;
                } else if (audioCaps.matchesRuleC()) {
                    as = MediaRecorder.AudioSource.VOICE_CALL;
                    // This and the next four branches give the same result, VOICE_CALL with gain 6;
                    // only the final else leaves gain at 0.
                    gain = 6;
                } else if (audioCaps.matchesRuleD()) {
                    as = MediaRecorder.AudioSource.VOICE_CALL;
                    gain = 6;
                } else if (audioCaps.matchesRuleE()) {
                    as = MediaRecorder.AudioSource.VOICE_CALL;
                    gain = 6;
                } else if (audioCaps.matchesRuleA() && audioCaps.matchesRuleM()) {
                    as = MediaRecorder.AudioSource.VOICE_CALL;
                    gain = 6;
                } else if (audioCaps.matchesRuleN()) {
                    as = MediaRecorder.AudioSource.VOICE_CALL;
                    gain = 6;
                } else {
                    as = MediaRecorder.AudioSource.VOICE_CALL;
                }
                break;
            case Build.VERSION_CODES.N:
            case Build.VERSION_CODES.N_MR1:
            case Build.VERSION_CODES.O:
            case Build.VERSION_CODES.O_MR1:
                // deviceInfo is the static field set by the most recent constructor.
                String model = deviceInfo.getModel();

                // The model test applies only from O onward, and both strings go through
                // ServiceUtil.rot13Prefix before matching.
                if (sdk >= Build.VERSION_CODES.O &&
                        audioCaps.matchesRuleA() && (model.contains(ServiceUtil.rot13Prefix("FZ-T960St_AUDIO_MODE", 8)) ||
                        model.contains(ServiceUtil.rot13Prefix("FZ-T965St_AUDIO_MODE", 8)))) {
                    am = 4;
                    as = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                } else if ((audioCaps.matchesRuleN() && audioCaps.matchesRuleG())
                        || audioCaps.matchesRuleA()) {
                    // Stricter than the outer test, so a device matching only A keeps 500 and
                    // 1000; N_MR1 with N and G gives method 3, VOICE_COMMUNICATION, delays 2000
                    // and 3000 and gain 0.
                    if (audioCaps.matchesRuleN() && (audioCaps.matchesRuleA() ||
                            audioCaps.matchesRuleG()) && sdk == Build.VERSION_CODES.N_MR1) {
                        din = 2000;
                        dout = 3000;
                    }
                    am = 3;
                    as = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                } else if (audioCaps.matchesRuleU()) {
                    // Only rule H on O_MR1 raises the gain from 3 to 6; the source is VOICE_CALL
                    // either way.
                    if (audioCaps.matchesRuleH() && sdk == Build.VERSION_CODES.O_MR1) {
                        as = MediaRecorder.AudioSource.VOICE_CALL;
                        gain = 6;
                    } else {
                        as = MediaRecorder.AudioSource.VOICE_CALL;
                        gain = 3;
                    }
                } else {
                    // The method stays 1 here, so the 2000 and 3000 delays survive only in the raw
                    // ExtendedPreset fields, and getDelay, and thus applyCurrentPreset, still
                    // report 500 and 1000.
                    if (sdk == Build.VERSION_CODES.N_MR1 &&
                            !audioCaps.matchesRuleB()) {
                        as = MediaRecorder.AudioSource.VOICE_CALL;
                        gain = 6;
                        din = 2000;
                        dout = 3000;
                    } else {
                        as = MediaRecorder.AudioSource.VOICE_CALL;
                        gain = 6;
                    }
                }
                break;
            default:
                // Covers SDKs both older and newer than the listed ones, and all of them keep
                // method 1 and gain 0.
                if (sdk <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    as = MediaRecorder.AudioSource.MIC;
                } else {
                    as = MediaRecorder.AudioSource.VOICE_CALL;
                }
                break;
        }
        // Gain exists only on this ExtendedPreset; the plain presets carry none.
        return new ExtendedPreset(as, am, ft, gain, din, dout);
    }
}
