package com.zentavan.callrecorder.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;
import com.zentavan.callrecordercore.ServiceUtil;
import com.zentavan.callrecordercore.ads.ControlPanel;

/**
 * Shows a banner in the container given at construction. Each show() builds a new banner, and
 * hide() removes and destroys it.
 */
public class BannerAdManager implements ControlPanel {

	private BannerView bannerView;

	Context context;
	private SharedPreferences preferences;

	private ViewGroup container = null;
	private String tag = "";
	private Activity activity = null;
	private boolean visible = true;
	/**
	 * Instantiates a new Ad manager.
	 *
	 * @param context      the hosting activity
	 * @param preferences  the application preferences
	 * @param adViewParent The parent view group for the ad view.
	 */
	public BannerAdManager(Context context, SharedPreferences preferences, ViewGroup adViewParent) {
		init(context, preferences, adViewParent);

	}


	private void init(Context context, SharedPreferences preferences, ViewGroup adViewParent) {
		this.context = context;

		this.preferences = preferences;

		this.container = adViewParent;

	}

	@Override
	public void setListener(ServiceUtil.ScreenType screenType) {

		// Every screen type just shows the banner.
		show();
	}

	/**
	 * Creates a new banner view, adds it to the container and loads an ad.
	 */
	@Override
	public void show() {

		// The context passed to the constructor must be an Activity, or this cast throws.
		bannerView = new BannerView((Activity)context, ADSize.BANNER,"YOUR_APP_ID","YOUR_BANNER_POS_ID");

		Log.v("AdLog","AdMobBannerManager");

		bannerView.setRefresh(30);
		// The earlier banner reference is overwritten here, so call hide() before showing again.
		container.addView(bannerView);

		try {
			bannerView.loadAD();	// Load an ad
		} catch (NullPointerException e) {
		} catch (NoClassDefFoundError error) {
		}

	}

	/**
	 * Hide the ad view
	 */
	@Override
	public void hide() {
		if(bannerView == null){
			return ;
		}
		try {
			container.removeView(bannerView);
			bannerView.destroy();
		} catch (NullPointerException e) {
		}
		// Cleared even if removal threw, so hide() can be called repeatedly.
		bannerView = null;
	}

	@Override
	public void start() {
		if(bannerView==null)
			return;
	}

	@Override
	public void stop() {
		if(bannerView==null)
			return;
	}
}
