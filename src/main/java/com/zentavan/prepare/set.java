package com.zentavan.prepare;

/**
 * RecordingService drops a shared instance here in onDestroy; nothing in this app creates one.
 */
public class set {

    public static void destroyInstance() {
    }
}
