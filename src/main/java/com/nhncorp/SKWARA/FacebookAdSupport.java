/*
 * Keeps one rewarded video ad in static state and connects it to native code. facebookAdInit
 * stores the unit ID, replaces any earlier ad and starts loading, and its listener passes every
 * SDK callback on to a matching native method. facebookAdInit has to run first: until then
 * rewardedVideoAd is null, so Show does nothing and both status checks return false.
 * facebookAd_Load later rebuilds the ad from the stored ID.
 */
package com.nhncorp.SKWARA;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class FacebookAdSupport {
	private static final String TAG = "WARACVSKR_FAD";
	public static String adFacebookAppID = "";

	public static RewardedVideoAd rewardedVideoAd;
	private static boolean 	bLoading;  
	public static void facebookAdInit(String unitID){
		Log.e(TAG, "facebookAdInit");
		adFacebookAppID = unitID;

		// The earlier ad is destroyed before being replaced, so a repeated init or facebookAd_Load
		// call leaves only the newest ad referenced.
		if(rewardedVideoAd != null) {
			rewardedVideoAd.destroy();
			rewardedVideoAd = null;
		}
		rewardedVideoAd = new RewardedVideoAd(GameActivity.Instance(), adFacebookAppID);
		
		rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
			@Override
			public void onError(Ad ad, AdError error) {
				Log.e(TAG, "Rewarded video ad failed to load: " + error.getErrorMessage());
				facebookAdOnError(error.getErrorMessage());
			}

			@Override
			public void onAdLoaded(Ad ad) {
				Log.d(TAG, "Rewarded video ad is loaded and ready to be displayed!");
				facebookAdOnLoaded();
			}

			@Override
			public void onAdClicked(Ad ad) {
				Log.d(TAG, "Rewarded video ad clicked!");
				facebookAdOnClicked();
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				Log.d(TAG, "Rewarded video ad impression logged!");
				facebookAdOnLoggingImpression();
			}

			@Override
			public void onRewardedVideoCompleted() {
                Log.d(TAG, "Rewarded video completed!");
                facebookAdOnRewardedVideoCompleted();
            }

			@Override
			public void onRewardedVideoClosed() {
                Log.d(TAG, "Rewarded video ad closed!");
                facebookAdOnRewardedVideoClosed();
			}
		});
		rewardedVideoAd.loadAd();
	}

	public static native void Test(String str);

	private static native void facebookAdOnError(String msg);
	private static native void facebookAdOnLoaded();
	private static native void facebookAdOnClicked();
	private static native void facebookAdOnLoggingImpression();
	private static native void facebookAdOnRewardedVideoCompleted();
    private static native void facebookAdOnRewardedVideoClosed();


	public static void facebookAd_Load(){
		// The rebuild is posted to the GL thread and runs after this method returns, reusing the
		// unit ID from the last facebookAdInit call.
		GameActivity.Instance().runOnGLThread(new Runnable() {			
			@Override
			public void run() {
				facebookAdInit(adFacebookAppID);
			}
		});
	}

	/**
	 * Shows only a valid ad. Otherwise it asks for a load (none before facebookAdInit), and the
	 * caller has to call again after onAdLoaded.
	 */
	public static void facebookAd_Show(){
		if(rewardedVideoAd != null && !rewardedVideoAd.isAdInvalidated()){
			adshow();
		}
		else if(rewardedVideoAd != null){
			adLoad();
		}
	}

	public static boolean facebookAd_IsLoaded(){
		// True only once loading has finished; unlike facebookAd_IsAvailable, this check has no
		// side effect.
		boolean result = rewardedVideoAd != null && rewardedVideoAd.isAdLoaded();
		Log.d(TAG, "facebookAd_IsLoaded = " + result);
		return result;
	}
	
	public static boolean facebookAd_IsAvailable(){
		boolean result = rewardedVideoAd != null && !rewardedVideoAd.isAdInvalidated();
		Log.d(TAG, "facebookAd_IsAvailable = " + result);
        // Checking availability also starts a reload when the ad is invalidated, so a caller can
        // keep polling this until it turns true.
        if(!result && rewardedVideoAd != null){
            rewardedVideoAd.loadAd();
        }

		return result;
	}

	private static void  adshow(){
		Log.d(TAG, "adshow");
		rewardedVideoAd.show();
	}
	private static void adLoad(){
		Log.d(TAG, "adLoad");
		rewardedVideoAd.loadAd();
	}
}
