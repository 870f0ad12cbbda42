package com.zentavan.prepare;

/**
 * Holds one shared instance; RecordingService drops it in onDestroy.
 */
public class set {
    private static set instance = null;

    public static void destroyInstance() {
        instance = null;
    }
}
