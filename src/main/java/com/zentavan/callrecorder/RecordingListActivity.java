/*
 * Shows the recording list from the base list activity and places a banner ad in the adContainer1
 * view when created. The banner is taken out and destroyed when the activity is destroyed, while
 * the pause and resume hooks leave it as is.
 */
package com.zentavan.callrecorder;

import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;
import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.BaseRecordingListActivity;

public class RecordingListActivity extends BaseRecordingListActivity {

	private BannerView bannerView;

	public void pauseBanner() {
	}

	public void resumeBanner() {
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
		bannerView = null;
	}

	private void loadBanner() {
		PreferenceManager.getDefaultSharedPreferences(this);
		// Construction failures are not caught here, so any exception thrown by the banner
		// constructor propagates out of onCreate.
		bannerView = new BannerView(this, ADSize.BANNER,"YOUR_APP_ID","YOUR_BANNER_POS_ID");


		Log.v("AdLog","开始banner RecordingListActivity");

		bannerView.setRefresh(30);
		ViewGroup viewGroup = findViewById(R.id.adContainer1);
		viewGroup.addView(bannerView);
		try {
			bannerView.loadAD();	// Load an ad
		} catch (NullPointerException e) {
		} catch (NoClassDefFoundError error) {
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
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeBanner();
	}

	@Override
	public void onDestroy() {
		// Runs before the base teardown, so the banner is removed and destroyed first.
		destroyBanner();
		super.onDestroy();
	}


}
