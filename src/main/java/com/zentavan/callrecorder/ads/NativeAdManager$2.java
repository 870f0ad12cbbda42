package com.zentavan.callrecorder.ads;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.ServiceUtil;

class NativeAdManager$2 implements NativeContentAd.OnContentAdLoadedListener {
    final NativeAdManager manager;
    
    NativeAdManager$2(NativeAdManager manager) {
        this.manager = manager;
    }

    public void onContentAdLoaded(NativeContentAd nativeContentAd) {

        int i;

        if(ServiceUtil.isSmallScreen(manager.context)){
            i = R.layout.ad_content_small;
        }else {
            i = R.layout.ad_content;
        }
        RelativeLayout relativeLayout = (RelativeLayout) manager.container.findViewById(R.id.adMobView);


        // Not stored on the manager; the view is held only by adMobView.
        NativeContentAdView theContentAdView = (NativeContentAdView)manager.activity.getLayoutInflater()
                .inflate(i, null);
        NativeAdManager.bindContentAd(manager, nativeContentAd, theContentAdView);

        // Replaces whatever ad was shown before.
        relativeLayout.removeAllViews();
        relativeLayout.addView(theContentAdView);
    }
}
