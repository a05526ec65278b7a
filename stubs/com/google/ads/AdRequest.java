// Stand-in for the AdMob SDK (not rebuilt here): a request for a banner.
package com.google.ads;

public class AdRequest
{
	public enum ErrorCode
	{
		NO_FILL
	}
}
