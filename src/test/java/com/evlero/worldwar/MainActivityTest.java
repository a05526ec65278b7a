/*
 * Tests MainActivity's screen, banner choice, analytics log and menu. Each test launches the
 * activity, drains the main looper and checks the views, fields, logs or started intents. The
 * Studio rule gives each test its own local server.
 */
package com.evlero.worldwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.widget.FrameLayout;

import com.evlero.common.GameView;
import com.google.ads.AdView;
import com.mobclix.android.sdk.MobclixAdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Rule
	public Studio studio = new Studio();

	static MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void startShowsTheGameKeepsThePreferredBannerAndTellsAnalytics() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		FrameLayout container = activity.findViewById(R.id.adcontainer);
		// The container holds exactly the game view and one banner.
		assertEquals(2, container.getChildCount());
		assertTrue(container.getChildAt(0) instanceof GameView);
		assertTrue(container.getChildAt(1) instanceof MobclixAdView);
		assertEquals(Color.WHITE, ((ColorDrawable) container.getChildAt(1).getBackground()).getColor());
		// Only the field for the banner type in use is set.
		assertNull(activity.adView);
		assertEquals(MainActivity.AD_TYPE.AD_TYPE_MOBCLIX, activity.currentAdType);
		controller.pause();
		String analytics = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			analytics += item.msg + ";";
		}
		// The analytics calls appear in the log in this order: an error naming the package, then
		// resume and pause.
		assertEquals("onError: com.evlero.worldwar;onResume: MainActivity;onPause: MainActivity;", analytics);

		// Setting adflag: to 1 must make the next launch use the other banner type.
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit().putInt("adflag:", 1).commit();
		activity = launch();
		container = activity.findViewById(R.id.adcontainer);
		assertEquals(2, container.getChildCount());
		assertTrue(container.getChildAt(1) instanceof AdView);
		assertNull(activity.mobclixAd);
		assertEquals(MainActivity.AD_TYPE.AD_TYPE_ADMOB, activity.currentAdType);
	}

	@Test
	public void menuItemsDoWhatTheySay() {
		MainActivity activity = launch();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Menu items must appear in this order.
		String[] titles = {"Feedback", "Submit Score", "Quit", "More Games"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
		}

		shadowOf(activity).clickMenuItem(MainActivity.MENU_ID_FEEDBACK);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The subject joins the game name, version, device model and a trailing number with plus
		// signs.
		assertEquals("World War+1.0+" + Build.MODEL + "+35", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(activity).clickMenuItem(MainActivity.MENU_ID_SUBMIT);
		Intent ranking = shadowOf(activity).getNextStartedActivity();
		assertEquals(Ranking.class.getName(), ranking.getComponent().getClassName());
		assertEquals("worldwar", ranking.getStringExtra("mGameID"));

		shadowOf(activity).clickMenuItem(MainActivity.MENU_ID_FEATURED);
		Intent featured = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppsList.class.getName(), featured.getComponent().getClassName());
		// The featured URL is the base, the game id and the user id, in that order.
		assertTrue(featured.getStringExtra("url").startsWith(MainActivity.mFeaturedURL + "worldwar&i=" + MainActivity.mUserID));

		shadowOf(activity).clickMenuItem(MainActivity.MENU_ID_QUIT);
		// Quit kills the process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
