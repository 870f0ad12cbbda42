// Stand-in for Google Mobile Ads (served only from Google's own repository): the container of an
// app-install ad, holding the views that show its parts.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Keeps part views via setters and getters; setNativeAd and destroy do nothing here, unlike Google
 * Mobile Ads, which registers and releases the ad.
 */
public class NativeAppInstallAdView extends FrameLayout {
    private View headline, body, callToAction, icon, image, price, starRating, store;

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View v) { headline = v; }
    public View getHeadlineView() { return headline; }
    public void setBodyView(View v) { body = v; }
    public View getBodyView() { return body; }
    public void setCallToActionView(View v) { callToAction = v; }
    public View getCallToActionView() { return callToAction; }
    public void setIconView(View v) { icon = v; }
    public View getIconView() { return icon; }
    public void setImageView(View v) { image = v; }
    public View getImageView() { return image; }
    public void setPriceView(View v) { price = v; }
    public View getPriceView() { return price; }
    public void setStarRatingView(View v) { starRating = v; }
    public View getStarRatingView() { return starRating; }
    public void setStoreView(View v) { store = v; }
    public View getStoreView() { return store; }

    public void setNativeAd(NativeAd ad) {
    }

    public void destroy() {
    }
}
