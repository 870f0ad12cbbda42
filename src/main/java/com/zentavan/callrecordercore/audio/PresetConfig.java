/*
 * Holds one selectable recording setup: audio source, audio method, file type and inbound and
 * outbound call delays. The three-argument constructor keeps the field defaults of 500 and 1000.
 */
package com.zentavan.callrecordercore.audio;

public class PresetConfig {
    protected int audioSource = 0;
    protected int audioMethod = 0;
    protected int fileType = 0;
    protected int delayIn = 500;
    protected int delayOut = 1000;

    public PresetConfig(int as, int am, int ft) {
        this.audioSource = as;
        this.audioMethod = am;
        this.fileType = ft;
    }

    public PresetConfig(int as, int am, int ft, int din, int dout) {
        this.audioSource = as;
        this.audioMethod = am;
        this.fileType = ft;
        this.delayIn = din;
        this.delayOut = dout;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getAudioMethod() {
        return audioMethod;
    }

    public int getFileType() {
        return fileType;
    }

    /**
     * Index 0 gives the inbound delay, 1 the outbound, and any other index 0. Method 1 always
     * reports 500 and 1000, so a method 1 entry with delayIn 2000 returns 500, while a method 3
     * entry with 2000 returns 2000.
     */
    public int getDelay(int i) {
        int r;
        switch (i) {
            case 0:
                r = (audioMethod == 1 ? 500 : delayIn);
                break;
            case 1:
                r = (audioMethod == 1 ? 1000 : delayOut);
                break;
            default:
                r = 0;
        }
        return r;
    }
}
