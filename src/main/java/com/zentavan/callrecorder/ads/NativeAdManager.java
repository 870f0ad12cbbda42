/*
 * Fills native app-install and content ad views from loaded ads and places them in a
 * RelativeLayout with id adMobView, looked up under the container passed in. Each loaded-ad
 * callback picks a small or regular layout by screen size and inflates it with the activity's
 * inflater. It then maps the asset views by resource id, copies the ad's text and images in, and
 * attaches the ad object last. Only the app-install view is kept in a field, so hide acts on that
 * view alone. The show, start, stop and setListener methods have empty bodies.
 */
package com.zentavan.callrecorder.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.ServiceUtil;
import com.zentavan.callrecordercore.ads.ControlPanel;

import java.util.List;

/**
 * Fills native ad views. AppInstallAdListener and ContentAdListener inflate the layouts and call
 * back through the static bind methods; FailureListener receives load failures.
 */
public class NativeAdManager implements ControlPanel {
	Context context;
	Activity activity = null;
	/**
	 * The group searched for the adMobView layout that each loaded ad is placed into.
	 */
	ViewGroup container = null;
	/**
	 * Holds the most recently inflated app-install view; hide acts on it, and null means none has
	 * loaded yet.
	 */
	NativeAppInstallAdView appInstallAdView = null;

	// Entry points for the ad-loaded listeners below
	static void bindAppInstallAd(NativeAdManager manager, NativeAppInstallAd nativeAppInstallAd,
								 NativeAppInstallAdView adView) {
		manager.populateAppInstallAd(nativeAppInstallAd, adView);
	}

	static void bindContentAd(NativeAdManager manager, NativeContentAd nativeContentAd,
							  NativeContentAdView adView) {
		manager.populateContentAd(nativeContentAd, adView);
	}

	/**
	 * The activity is stored as both the context and the activity, because the listeners read the
	 * screen size from one and the layout inflater from the other.
	 */
	public NativeAdManager(Activity activity, ViewGroup viewGroup) {
		init(activity, viewGroup);
		this.activity = activity;
	}

	private void init(Context context, ViewGroup viewGroup) {
		this.context = context;
		this.container = viewGroup;
	}

	@Override
	public void setListener(ServiceUtil.ScreenType screenType) {

	}

	@Override
	public void show() {


	}

	@Override
	public void hide() {
		// Nothing to remove until an app-install ad has been inflated.
		if(appInstallAdView==null)
			return;
		try {
			container.removeView(appInstallAdView);
			appInstallAdView.destroy();
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	/**
	 * Registers each asset view with the ad view before setting any content. It then hides price,
	 * store and rating when the ad lacks them; INVISIBLE keeps their space, so the layout does not
	 * shift.
	 */
	private void populateAppInstallAd(NativeAppInstallAd nativeAppInstallAd,
									  NativeAppInstallAdView adView) {
		adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
		adView.setImageView(adView.findViewById(R.id.appinstall_image));
		adView.setBodyView(adView.findViewById(R.id.appinstall_body));
		adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
		adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
		adView.setPriceView(adView.findViewById(R.id.appinstall_price));
		adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
		adView.setStoreView(adView.findViewById(R.id.appinstall_store));

		((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
		((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
		((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());

		NativeAd.Image icon = nativeAppInstallAd.getIcon();

		// The icon view is left unchanged when the icon has no drawable.
		Drawable iconDrawable = icon.getDrawable();
		if (iconDrawable != null) {
			((ImageView) adView.getIconView()).setImageDrawable(iconDrawable);
		}

		loadImage(nativeAppInstallAd.getImages(), (ImageView) adView.getImageView());


		// A null price hides the price view; otherwise the view is shown with the price text.
		if (nativeAppInstallAd.getPrice() == null) {
			adView.getPriceView().setVisibility(View.INVISIBLE);
		} else {
			adView.getPriceView().setVisibility(View.VISIBLE);
			((TextView) adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
		}

		if (nativeAppInstallAd.getStore() == null) {
			adView.getStoreView().setVisibility(View.INVISIBLE);
		} else {
			adView.getStoreView().setVisibility(View.VISIBLE);
			((TextView) adView.getStoreView()).setText(nativeAppInstallAd.getStore());
		}

		if (nativeAppInstallAd.getStarRating() == null) {
			adView.getStarRatingView().setVisibility(View.INVISIBLE);
		} else {
			((RatingBar) adView.getStarRatingView())
					.setRating(nativeAppInstallAd.getStarRating().floatValue());
			adView.getStarRatingView().setVisibility(View.VISIBLE);
		}

		// Assign native ad object to the native view.
		adView.setNativeAd(nativeAppInstallAd);
	}


	/**
	 * Same mapping for content ads: the logo may be absent, while headline, body, call to action
	 * and advertiser are set without checks.
	 */
	private void populateContentAd(NativeContentAd nativeContentAd,
								   NativeContentAdView adView) {

		adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
		adView.setImageView(adView.findViewById(R.id.contentad_image));
		adView.setBodyView(adView.findViewById(R.id.contentad_body));
		adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
		adView.setLogoView(adView.findViewById(R.id.contentad_logo));
		adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));
		((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
		((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
		((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
		((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

		loadImage(nativeContentAd.getImages(), (ImageView) adView.getImageView());

		// The logo may be missing, so it is checked.
		NativeAd.Image logoImage = nativeContentAd.getLogo();

		if (logoImage == null) {
			adView.getLogoView().setVisibility(View.INVISIBLE);
		} else {
			((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
			adView.getLogoView().setVisibility(View.VISIBLE);
		}
		// Assign native ad object to the native view.
		adView.setNativeAd(nativeContentAd);
	}

	/**
	 * Shows only the first image of the list. With a null or empty list the view collapses to
	 * GONE, and a null view is left alone. Example: with three images, the view gets images.get(0)
	 * and the other two are unused.
	 */
	private void loadImage(List<NativeAd.Image> images, ImageView view) {
		int firstIndex = 0;
		if (view != null) {
			if (images != null && images.size() > firstIndex) {
				view.setImageDrawable(images.get(firstIndex).getDrawable());
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Bound to one manager and reads its context, container and activity on every load, so those
	 * fields must be set before an ad arrives.
	 */
	static class AppInstallAdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener {
		final NativeAdManager manager;

		AppInstallAdListener(NativeAdManager manager) {
			this.manager = manager;
		}

		public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
			int layoutId;
			// Chooses the compact layout on small screens and the regular one otherwise.
			if (ServiceUtil.isSmallScreen(manager.context)) {
				layoutId = R.layout.ad_app_install_small;
			}else {
				layoutId = R.layout.ad_app_install;
			}
			RelativeLayout relativeLayout = manager.container.findViewById(R.id.adMobView);


			// Inflated with no parent so it can be added to relativeLayout after binding; stored
			// in the manager so hide can find it.
			manager.appInstallAdView = (NativeAppInstallAdView)manager.activity.getLayoutInflater().inflate(layoutId, null);
			NativeAdManager.bindAppInstallAd(manager, nativeAppInstallAd, manager.appInstallAdView);


			// Clearing first leaves exactly one ad in the slot, replacing whichever ad type was
			// shown before.
			relativeLayout.removeAllViews();
			relativeLayout.addView(manager.appInstallAdView);
		}
	}

	/**
	 * Mirrors the app-install listener, but the inflated view is kept only in a local variable, so
	 * hide cannot reach it.
	 */
	static class ContentAdListener implements NativeContentAd.OnContentAdLoadedListener {
		final NativeAdManager manager;

		ContentAdListener(NativeAdManager manager) {
			this.manager = manager;
		}

		public void onContentAdLoaded(NativeContentAd nativeContentAd) {

			int layoutId;

			if(ServiceUtil.isSmallScreen(manager.context)){
				layoutId = R.layout.ad_content_small;
			}else {
				layoutId = R.layout.ad_content;
			}
			RelativeLayout relativeLayout = manager.container.findViewById(R.id.adMobView);


			NativeContentAdView contentAdView = (NativeContentAdView)manager.activity.getLayoutInflater()
					.inflate(layoutId, null);
			NativeAdManager.bindContentAd(manager, nativeContentAd, contentAdView);

			relativeLayout.removeAllViews();
			relativeLayout.addView(contentAdView);
		}
	}

	/**
	 * Load failures arrive here but are ignored, and the slot keeps whatever ad was shown before.
	 */
	static class FailureListener extends AdListener {

		final NativeAdManager manager;

		FailureListener(NativeAdManager manager) {
			super();
			this.manager = manager;
		}

		public void onAdFailedToLoad(int errorCode) {

		}
	}
}
