// Stand-in for the AdMob SDK (not rebuilt here): what an AdView tells its listener.
package com.google.ads;

public interface AdListener
{
	void onDismissScreen(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode code);

	void onLeaveApplication(Ad ad);

	void onPresentScreen(Ad ad);

	void onReceiveAd(Ad ad);
}
