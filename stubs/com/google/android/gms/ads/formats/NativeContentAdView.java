// Stand-in for Google Mobile Ads (served only from Google's own repository): the container of a
// content ad, holding the views that show its parts.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {
    private View headline, body, callToAction, advertiser, image, logo;

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View v) { headline = v; }
    public View getHeadlineView() { return headline; }
    public void setBodyView(View v) { body = v; }
    public View getBodyView() { return body; }
    public void setCallToActionView(View v) { callToAction = v; }
    public View getCallToActionView() { return callToAction; }
    public void setAdvertiserView(View v) { advertiser = v; }
    public View getAdvertiserView() { return advertiser; }
    public void setImageView(View v) { image = v; }
    public View getImageView() { return image; }
    public void setLogoView(View v) { logo = v; }
    public View getLogoView() { return logo; }

    public void setNativeAd(NativeAd ad) {
    }
}
