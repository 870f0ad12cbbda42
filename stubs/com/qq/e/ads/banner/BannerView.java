// Stand-in for the Tencent GDT ad SDK (not served by any registry): a banner view that shows a
// plain "Ad" strip once loaded and fetches nothing.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class BannerView extends TextView {

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        setGravity(Gravity.CENTER);
    }

    public void setRefresh(int seconds) {
    }

    public void loadAD() {
        setText("Ad");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    public void destroy() {
        setText(null);
    }
}
