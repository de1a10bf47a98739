// Stand-in for the ad SDK's banner view: an empty frame that always reports no ad.
package com.mobfox.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MobFoxView extends FrameLayout {
	private BannerListener listener;

	public MobFoxView(Context context) {
		super(context);
	}

	public MobFoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Stores the listener and, as no ad network is reachable, reports no ad on the main thread. */
	public void setBannerListener(BannerListener listener) {
		this.listener = listener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(listener::noAdFound);
		}
	}
}
