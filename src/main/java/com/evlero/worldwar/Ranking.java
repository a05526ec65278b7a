/*
 * Shows one game's leaderboard and lets the player submit the best score passed in. The game id
 * and score come from the intent. onCreate asks the server for the list, and submit sends the
 * score. Both answers go through AppsList.fetch on a background thread to the one handler, which
 * numbers the lines into the leaderboard view.
 */
package com.evlero.worldwar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

/** The leaderboard of the game mGameID, best first, from MainActivity.mLeaderBoardServer; submits mThisGameHighScore. */
public class Ranking extends Activity
{
	String mGameID;
	/**
	 * Null when no best score came with the intent.
	 */
	String mThisGameHighScore;
	TextView leaderboard;
	EditText name;

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Null means the fetch failed, and the leaderboard keeps its old text.
			if (msg.obj == null) {
				Toast.makeText(Ranking.this, "The leaderboard can't be reached", Toast.LENGTH_LONG).show();
				return;
			}
			StringBuilder text = new StringBuilder();
			// rank counts lines: "Ann 120" and "Bob 80" become "1. Ann 120\n2. Bob 80\n".
			int rank = 0;
			for (String line : (ArrayList<String>)msg.obj) {
				text.append(++rank).append(". ").append(line).append('\n');
			}
			// An empty answer shows a message instead.
			leaderboard.setText(rank == 0 ? "No scores yet" : text);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);
		mGameID = getIntent().getStringExtra("mGameID");
		mThisGameHighScore = getIntent().getStringExtra("mThisGameHighScore");
		((TextView)findViewById(R.id.highscore)).setText(mThisGameHighScore == null ? "No best score yet" : "Your best score: " + mThisGameHighScore);
		leaderboard = findViewById(R.id.leaderboard);
		name = findViewById(R.id.name);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		request("action=list&gameid=" + URLEncoder.encode(mGameID));
	}

	void submit() {
		String player = name.getText().toString().trim();
		// A missing score is checked before the name, and neither case sends a request.
		if (mThisGameHighScore == null) {
			Toast.makeText(this, "No score to submit yet", Toast.LENGTH_LONG).show();
		} else if (player.length() == 0) {
			Toast.makeText(this, "Please enter your name", Toast.LENGTH_LONG).show();
		} else {
			// The server answers a submit with the leaderboard, which the handler then shows.
			request("action=submit&gameid=" + URLEncoder.encode(mGameID) + "&uid=" + URLEncoder.encode(MainActivity.mUserID)
					+ "&name=" + URLEncoder.encode(player) + "&score=" + mThisGameHighScore);
		}
	}

	/** Sends the query on a background thread; the leaderboard that answers goes to the handler. */
	void request(String query) {
		AppsList.fetch(MainActivity.mLeaderBoardServer + "?" + query, handler);
	}
}
