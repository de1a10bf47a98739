// Stand-in for the ad SDK's banner callbacks.
package com.mobfox.sdk;

public interface BannerListener {
	void noAdFound();

	void bannerLoadSucceeded();

	void bannerLoadFailed(RequestException e);

	void adClicked();
}
