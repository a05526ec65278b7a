// Stand-in for the AdMob SDK (not rebuilt here): what an AdView tells its listener; d(Ad) is "loaded".
package com.google.ads;

public interface AdListener
{
	void a(Ad ad);

	void a(Ad ad, AdRequest.ErrorCode code);

	void b(Ad ad);

	void c(Ad ad);

	void d(Ad ad);
}
