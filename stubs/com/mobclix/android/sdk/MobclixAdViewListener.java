// Stand-in for the Mobclix SDK (not rebuilt here): what a MobclixAdView tells its listeners; a(view) is "loaded".
package com.mobclix.android.sdk;

public interface MobclixAdViewListener
{
	String a();

	void a(MobclixAdView view);

	void a(MobclixAdView view, int code);

	void a(MobclixAdView view, String text);

	String b();

	void b(MobclixAdView view);

	boolean b(MobclixAdView view, int code);
}
