/*
 * Hosts the main screen on the restarting base activity. It adds a banner ad into the adContainer1
 * view when created and removes and destroys it when destroyed. It also pauses and resumes
 * analytics along with the activity. The banner field is set only when construction succeeds, and
 * the pause, resume and destroy steps each check it for null first.
 */
package com.zentavan.callrecorder;

import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;
import com.umeng.analytics.MobclickAgent;
import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.AppRestarter;

/**
 * Main app activity
 */
public class MainActivity extends AppRestarter {

	private BannerView bannerView;

	public void pauseBanner() {
		if(bannerView==null)
			return;
	}

	public void resumeBanner() {
		if(bannerView==null)
			return;
	}

	public void destroyBanner(){
		if(bannerView == null){
			return ;
		}
		ViewGroup viewGroup = findViewById(R.id.adContainer1);
		try {
			viewGroup.removeView(bannerView);
			bannerView.destroy();
		} catch (NullPointerException e) {
		}
		// Cleared so that a repeated call returns early instead of removing or destroying the same
		// banner again.
		bannerView = null;
	}

	private void loadBanner() {
		PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// When the banner cannot be built, the method returns before touching the layout,
			// which leaves bannerView null so destroyBanner later does nothing.
			bannerView = new BannerView(this, ADSize.BANNER,"YOUR_APP_ID",
					"YOUR_BANNER_POS_ID");
		} catch (NullPointerException e) {
			return;
		}catch (NoClassDefFoundError error) {
			return;
		} catch (IllegalStateException e) {
			return;
		}

		Log.v("AdLog","开始banner MainActivity");

		bannerView.setRefresh(30);
		ViewGroup viewGroup = findViewById(R.id.adContainer1);
		viewGroup.addView(bannerView);

		try {
			bannerView.loadAD();	// Load an ad
		} catch (NullPointerException e) {
		} catch (NoClassDefFoundError error) {
		} catch (IllegalStateException e) {
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadBanner();
	}


	@Override
	public void onPause() {
		pauseBanner();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		resumeBanner();
	}

	@Override
	public void onDestroy() {
		destroyBanner();
		super.onDestroy();
	}


}
