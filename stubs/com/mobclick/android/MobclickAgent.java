// Stand-in for the MobclickAgent analytics SDK (not rebuilt here): it only logs what it is told.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent
{
	public static void onError(Context context) {
		Log.d("MobclickAgent", "onError: " + context.getPackageName());
	}

	public static void onResume(Context context) {
		Log.d("MobclickAgent", "onResume: " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d("MobclickAgent", "onPause: " + context.getClass().getSimpleName());
	}
}
