/*
 * Tests leaderboard submission against the local server. submit stores a best score, opens Ranking
 * from the menu and waits for the first list. It then enters a name and presses submit. The tests
 * wait for the server's sorted answer or check the toasts for missing input.
 */
package com.evlero.worldwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RankingTest
{
	@Rule
	public Studio studio = new Studio();

	/** Opens the leaderboard from the menu item with this best score and submits it under this name. */
	static Ranking submit(String highScore, String name) throws Exception {
		MainActivity main = MainActivityTest.launch();
		// Ranking receives the best score through the menu's intent, so it is stored first.
		main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE).edit().putString("highScore", highScore).commit();
		shadowOf(main).clickMenuItem(MainActivity.MENU_ID_SUBMIT);
		Ranking ranking = Robolectric.buildActivity(Ranking.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Waits until the first list or its empty message arrives, so the submit answer cannot be
		// mistaken for it.
		Studio.waitFor(() -> ranking.leaderboard.getText().length() > 0);
		((EditText)ranking.findViewById(R.id.name)).setText(name);
		ranking.findViewById(R.id.submit).performClick();
		return ranking;
	}

	@Test
	public void submittedScoresComeBackBestFirst() throws Exception {
		Ranking ranking = submit("120", "Ann");
		assertEquals("Your best score: 120", ((TextView)ranking.findViewById(R.id.highscore)).getText().toString());
		// The submit answer is the updated leaderboard.
		Studio.waitFor(() -> ranking.leaderboard.getText().toString().equals("1. Ann 120\n"));
		Ranking other = submit("80", "Bob");
		// A lower score submitted later must rank below the first.
		Studio.waitFor(() -> other.leaderboard.getText().toString().equals("1. Ann 120\n2. Bob 80\n"));
	}

	@Test
	public void noScoreOrNoNameSendsNothing() throws Exception {
		// No score extra is passed, so the screen shows there is none.
		Intent it = new Intent().putExtra("mGameID", MainActivity.MYGAMEID);
		Ranking ranking = Robolectric.buildActivity(Ranking.class, it).setup().get();
		assertEquals("No best score yet", ((TextView)ranking.findViewById(R.id.highscore)).getText().toString());
		((EditText)ranking.findViewById(R.id.name)).setText("Ann");
		ranking.findViewById(R.id.submit).performClick();
		assertEquals("No score to submit yet", ShadowToast.getTextOfLatestToast());

		// A name of one space trims to empty and is rejected.
		submit("50", " ");
		assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
		// readLines runs right away and shows the server stored nothing.
		assertTrue(AppsList.readLines(MainActivity.mLeaderBoardServer + "?action=list&gameid=worldwar").isEmpty());
	}
}
