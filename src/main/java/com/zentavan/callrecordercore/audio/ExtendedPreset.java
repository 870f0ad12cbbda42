/*
 * Adds a gain to PresetConfig and takes both call delays at construction; PresetManager builds one
 * per device, and BasePreset stores it first.
 */
package com.zentavan.callrecordercore.audio;

public class ExtendedPreset extends PresetConfig {
    private int gain = 0;

    public ExtendedPreset(int as, int am, int ft, int g, int din, int dout) {
        super(as, am, ft);
        this.fileType = ft;
        this.gain = g;
        this.delayIn = din;
        this.delayOut = dout;
    }

    public int getGain() {
        return gain;
    }

    /**
     * Returns the raw stored value, unlike getDelay(0), which reports 500 for method 1.
     */
    public int getDelayIn() {
        return delayIn;
    }

    public int getDelayOut() {
        return delayOut;
    }
}
