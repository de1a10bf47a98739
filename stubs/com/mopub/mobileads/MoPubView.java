// Stand-in for the ad SDK's banner view: an empty frame that never shows an ad.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	private static final String TAG = "MoPubView";
	private String adUnitId;

	public MoPubView(Context context) {
		super(context);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** Logs the request; no ad is shown. */
	public void loadAd() {
		Log.d(TAG, "loadAd " + adUnitId + ": no ad network, nothing shown");
	}

	public void destroy() {
		removeAllViews();
	}
}
