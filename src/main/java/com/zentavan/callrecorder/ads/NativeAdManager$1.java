package com.zentavan.callrecorder.ads;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.ServiceUtil;

class NativeAdManager$1 implements NativeAppInstallAd.OnAppInstallAdLoadedListener {
    final NativeAdManager manager;
    
    NativeAdManager$1(NativeAdManager manager) {
        this.manager = manager;
    }
    
    public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        int i;
        if (ServiceUtil.isSmallScreen(manager.context)) {
            i = R.layout.ad_app_install_small;
        }else {
            i = R.layout.ad_app_install;
        }
        RelativeLayout relativeLayout = (RelativeLayout) manager.container.findViewById(R.id.adMobView);


        // Inflated without a parent so it can be added to adMobView below. It is kept on the
        // manager so hide() can reach it.
        manager.appInstallAdView = (NativeAppInstallAdView)manager.activity.getLayoutInflater().inflate(i, null);
        NativeAdManager.bindAppInstallAd(manager, nativeAppInstallAd, manager.appInstallAdView);


        // Clears any previous ad first, so only one native ad is shown.
        relativeLayout.removeAllViews();
        relativeLayout.addView(manager.appInstallAdView);
    }
}
