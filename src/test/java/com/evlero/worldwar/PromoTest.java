/*
 * Tests the promo dialogs shown at launch, using the config the local server returns. start writes
 * a config, sets the open count and launches. It then waits until the activity either saves the
 * showafteropens: setting or shows a dialog, and returns that dialog's title or null. ok presses
 * the dialog's positive button and returns the intent started. The last test checks the
 * featured-games list and its failure toast.
 */
package com.evlero.worldwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PromoTest
{
	@Rule
	public Studio studio = new Studio();

	SharedPreferences prefs;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		PackageInfo market = new PackageInfo();
		market.packageName = "com.android.vending";
		// Registers a package under the market's package name before each test.
		shadowOf(app.getPackageManager()).installPackage(market);
	}

	/** Starts the game at this open count with this promo config; the title of the dialog that it shows, or null. */
	String start(int opens, String config) throws Exception {
		// Every config gets showafteropens:3 appended.
		Files.writeString(studio.promo, config + "\nshowafteropens:3\n");
		// Removing the saved threshold lets start tell a finished fetch from an earlier one.
		prefs.edit().putInt("localopentime", opens).remove("showafteropens:").commit();
		int shown = ShadowDialog.getShownDialogs().size();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Stops at whichever comes first, the saved setting or a new dialog.
		Studio.waitFor(() -> prefs.contains("showafteropens:") || ShadowDialog.getShownDialogs().size() > shown);
		return ShadowDialog.getShownDialogs().size() > shown ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString() : null;
	}

	/** Presses the dialog's OK; the intent that it starts. */
	Intent ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void updateDialogs() throws Exception {
		assertEquals("Update Available", start(0, "2 com.example.newgame"));
		assertEquals("market://search?q=pname:com.example.newgame", ok().getDataString());
		assertEquals("Update Available", start(3, "4 com.evlero.worldwar\nid:com.evlero.worldwar\nversioncode:2"));
		// The same config with versioncode 1 must show nothing, while versioncode 2 shows the
		// update dialog.
		assertNull(start(3, "4 com.evlero.worldwar\nid:com.evlero.worldwar\nversioncode:1"));
	}

	@Test
	public void marketDialogFromTheFourthOpenAndOnlyOnce() throws Exception {
		String config = "4 com.evlero.worldwar\nid:com.example.seawolf\ntitle:Sea Wolf\ndesc:Dive!";
		// With showafteropens:3, open count 2 shows nothing, 3 shows the dialog and 4 shows
		// nothing again.
		assertNull(start(2, config));
		assertEquals("Sea Wolf", start(3, config));
		assertEquals("market://details?id=com.example.seawolf", ok().getDataString());
		assertNull(start(4, config));
	}

	@Test
	public void appsListLinkAndMoreGamesDialogs() throws Exception {
		assertEquals("Top games", start(3, "8 com.evlero.worldwar\ntitle:Top games\ndesc:See them\nurl:http://api.scores.example/top"));
		Intent list = ok();
		assertEquals(AppsList.class.getName(), list.getComponent().getClassName());
		assertEquals("http://api.scores.example/top", list.getStringExtra("url"));
		assertEquals("Sea Wolf", start(3, "32 com.evlero.worldwar\nid:com.example.seawolf\ntitle:Sea Wolf\ndesc:Dive!\nurl:http://games.example/seawolf"));
		assertEquals("http://games.example/seawolf", ok().getDataString());
		// A config with a locale of xx_YY shows nothing, while the same config without it shows
		// the more-games dialog.
		assertNull(start(3, "16 com.evlero.worldwar\nlocale:xx_YY"));
		assertEquals("More Free Games", start(3, "16 com.evlero.worldwar"));
		assertEquals(AppsList.class.getName(), ok().getComponent().getClassName());
	}

	@Test
	public void aTimeoutNotYetPassedSkipsTheFetch() throws Exception {
		// The first launch saves a timeout; the new config written next must not be fetched while
		// it has not passed.
		start(0, "0 com.evlero.worldwar\ntimeout:3600000");
		Files.writeString(studio.promo, "2 com.example.newgame\n");
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Gives any background fetch time to finish before the looper is drained.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void adflagEightShowsMoreGamesUntilTheListIsOpened() throws Exception {
		assertNull(start(0, "0 com.evlero.worldwar\nadflag:8"));
		// adflag:8 from the config is kept in preferences.
		assertEquals(8, prefs.getInt("adflag:", 0));
		assertNull(start(0, "0 com.evlero.worldwar"));
		// The more-games dialog appears only after the looper clock moves on by three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("More Free Games", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ok();
		int shown = ShadowDialog.getShownDialogs().size();
		start(0, "0 com.evlero.worldwar");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Once the list has been opened, the dialog does not come back.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void featuredGamesFromTheMenuOpenTheChosenGame() throws Exception {
		MainActivity main = MainActivityTest.launch();
		shadowOf(main).clickMenuItem(MainActivity.MENU_ID_FEATURED);
		Intent featured = shadowOf(main).getNextStartedActivity();
		AppsList list = Robolectric.buildActivity(AppsList.class, featured).setup().get();
		Studio.waitFor(() -> list.getListAdapter() != null);
		// The list comes from the server's featured file, which has three usable lines.
		assertEquals(3, list.getListAdapter().getCount());
		assertEquals("Sky Raiders", list.getListAdapter().getItem(1));
		shadowOf(list.getListView()).performItemClick(1);
		Intent market = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.skyraiders", market.getDataString());

		// With the server stopped, the fetch fails and the list is empty, so a toast explains it.
		studio.server.stop(0);
		AppsList unreachable = Robolectric.buildActivity(AppsList.class, featured).setup().get();
		Studio.waitFor(() -> unreachable.getListAdapter() != null);
		assertEquals("No featured games to show", ShadowToast.getTextOfLatestToast());
	}
}
