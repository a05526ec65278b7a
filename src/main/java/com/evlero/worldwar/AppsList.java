package com.evlero.worldwar;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** The featured games: one "package title" line each from the "url" extra; a tap opens the game's market page. */
public class AppsList extends ListActivity
{
	final ArrayList<String> packages = new ArrayList<String>();

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ArrayList<String> titles = new ArrayList<String>();
			for (String line : msg.obj == null ? new ArrayList<String>() : (ArrayList<String>)msg.obj) {
				int space = line.indexOf(' ');
				if (space > 0) {
					packages.add(line.substring(0, space));
					titles.add(line.substring(space + 1));
				}
			}
			if (titles.isEmpty()) {
				Toast.makeText(AppsList.this, "No featured games to show", Toast.LENGTH_LONG).show();
			}
			setListAdapter(new ArrayAdapter<String>(AppsList.this, android.R.layout.simple_list_item_1, titles));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fetch(getIntent().getStringExtra("url"), handler);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packages.get(position))));
	}

	/** Fetches the lines at url on a background thread and hands them to the handler: null when they can't be fetched. */
	static void fetch(final String url, final Handler handler) {
		new Thread(null, new Runnable() {
			@Override
			public void run() {
				ArrayList<String> lines = null;
				try {
					lines = readLines(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(handler.obtainMessage(0, lines));
			}
		}, "Fetch").start();
	}

	/** The lines of a plain text answer to an HTTP GET. */
	static ArrayList<String> readLines(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
			ArrayList<String> lines = new ArrayList<String>();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
			return lines;
		} finally {
			connection.disconnect();
		}
	}
}
