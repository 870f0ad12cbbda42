/*
 * Picks the ControlPanel implementation: a panel built from a context, preferences and container
 * becomes a BannerAdManager, and one tied to an activity becomes a NativeAdManager.
 */
package com.zentavan.callrecordercore.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.zentavan.callrecorder.ads.BannerAdManager;
import com.zentavan.callrecorder.ads.NativeAdManager;

public class PanelFactory {
    /**
     * Callers receive only the ControlPanel interface, so changing the class constructed here
     * changes what every createPanel caller gets, with no edits on their side.
     */
    public static ControlPanel createPanel(Context context, SharedPreferences pref, ViewGroup container){
        return new BannerAdManager(context, pref, container);
    } 

    public static ControlPanel createActivityPanel(Activity activity, ViewGroup container){
        return new NativeAdManager(activity, container);
    }
}
