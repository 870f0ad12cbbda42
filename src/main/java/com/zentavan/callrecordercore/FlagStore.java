package com.zentavan.callrecordercore;

import android.content.Context;

/**
 * One-time hint flags kept as boolean preferences "flag-<number>". A flag is set until cleared,
 * so a fresh install shows each hint.
 */
public class FlagStore {
    /**
     * Version of the welcome header; a new value shows that header again.
     */
    public static int VERSION = 1;
    public static Integer primaryFlag = 1;
    public static Integer secondaryFlag = 2;
    public static Integer searchHintFlag = 3;

    public static boolean isFlagSet(Context context, int flag) {
        return ServiceUtil.getBoolPref(context, "flag-" + flag, true);
    }

    public static void setFlag(Context context, int flag, boolean value) {
        ServiceUtil.setBoolPref(context, "flag-" + flag, value);
    }
}
