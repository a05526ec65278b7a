// Stand-in for the Mobclix SDK (not rebuilt here): getAd() "loads" a placeholder, the word "Ad"
// on the background that the host app sets, and then, on the main thread, tells each listener onSuccessfulLoad.
package com.mobclix.android.sdk;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class MobclixAdView extends TextView
{
	private final ArrayList<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

	public MobclixAdView(Context context, int width, int height) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int)(width * density), (int)(height * density)));
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		listeners.add(listener);
	}

	public void getAd() {
		setText("Ad");
		setTextColor(0xff000000);
		post(new Runnable() {
			public void run() {
				for (MobclixAdViewListener listener : listeners) {
					listener.onSuccessfulLoad(MobclixAdView.this);
				}
			}
		});
	}
}
