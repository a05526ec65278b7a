// Stand-in for the Mobclix SDK (not rebuilt here): what a MobclixAdView tells its listeners.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener
{
	String keywords();

	void onSuccessfulLoad(MobclixAdView view);

	void onFailedLoad(MobclixAdView view, int code);

	void onCustomAdTouchThrough(MobclixAdView view, String text);

	String query();

	void onAdClick(MobclixAdView view);

	boolean onOpenAllocationLoad(MobclixAdView view, int code);
}
