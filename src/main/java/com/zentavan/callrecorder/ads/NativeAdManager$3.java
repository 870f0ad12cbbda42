package com.zentavan.callrecorder.ads;

import com.google.android.gms.ads.AdListener;

/**
 * Only the failure callback is overridden, and it does nothing.
 */
class NativeAdManager$3 extends AdListener {

    final NativeAdManager manager;

    NativeAdManager$3(NativeAdManager manager) {
        super();
        this.manager = manager;
    }

    public void onAdFailedToLoad(int errorCode) {

    }
}
