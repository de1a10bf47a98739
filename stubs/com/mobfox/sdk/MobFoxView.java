// Stand-in for the ad SDK's banner view: an empty frame that always reports no ad.
package com.mobfox.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MobFoxView extends FrameLayout {
	public MobFoxView(Context context) {
		super(context);
	}

	public MobFoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** As no ad network is reachable, reports no ad to the listener on the main thread. */
	public void setBannerListener(BannerListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(listener::noAdFound);
		}
	}
}
