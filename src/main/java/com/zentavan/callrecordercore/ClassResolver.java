package com.zentavan.callrecordercore;

import com.zentavan.callrecorder.MainActivity;

/**
 * Gives the class that AppSettings.mainActivityClass stands for: the main screen, which the widget,
 * the notifications and the introduction start as an activity.
 */
public class ClassResolver {
    public Class<?> resolve() {
        return MainActivity.class;
    }
}
