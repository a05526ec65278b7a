// Stand-in for the AdMob SDK (not rebuilt here): a banner that "loads" a plain blue placeholder
// with the word "Ad" and then, on the main thread, tells its listener onReceiveAd.
package com.google.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView implements Ad
{
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int)(size.width * density), (int)(size.height * density)));
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
		setTextColor(0xffffffff);
		setBackgroundColor(0xff1565c0);
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onReceiveAd(AdView.this);
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}
}
