// Stand-in for the Audience Network SDK's RewardedVideoAd (an ad service, not rebuilt): there is no ad
// network here. A load completes on the main looper, and fails for an empty placement id; a shown ad is
// used up and invalid until the next load.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
	private final String placementId;
	private RewardedVideoAdListener listener;
	private boolean loaded;

	public RewardedVideoAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (placementId == null || placementId.isEmpty()) {
					listener.onError(RewardedVideoAd.this, new AdError("Invalid placement id"));
				} else {
					loaded = true;
					listener.onAdLoaded(RewardedVideoAd.this);
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public boolean isAdInvalidated() {
		return !loaded;
	}

	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		listener.onLoggingImpression(this);
		listener.onRewardedVideoCompleted();
		listener.onRewardedVideoClosed();
		return true;
	}

	public void destroy() {
		listener = null;
		loaded = false;
	}
}
