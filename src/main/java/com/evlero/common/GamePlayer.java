/*
 * A one-screen shooter game whose loop only runs once resume is called. init reads the settings
 * and draws the idle screen, and resume posts run on the view every frameMillis. Each run calls
 * step while a round is playing, then redraws into the view's bitmap through canvas and posts
 * itself again. handleTouch moves the gun; a press fires during a round, or else opens more games
 * or calls start. end clears playing, keeps a better score in shared preferences and tells the
 * activity; pause stops the loop.
 */
package com.evlero.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.evlero.worldwar.MainActivity;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

/**
 * World War: a gun at the bottom shoots down the planes that come from the top.
 * Settings come from raw/resources.dat; one frame is played and drawn each frame period while resumed.
 */
public class GamePlayer implements Runnable
{
	/**
	 * init sets both flags together from the tilt setting.
	 */
	public boolean tiltControlEnabled = false;
	public boolean sensorEnabled = false;
	public boolean soundEnabled = true;

	final MainActivity activity;
	final GameView view;
	/**
	 * All drawing goes into view.frame, the bitmap that GameView scales onto the screen.
	 */
	final Canvas canvas;
	final Paint paint = new Paint();
	final Random random = new Random();
	final Rect moreGames;
	/**
	 * These sizes come from the view size: a 480 by 800 view gives a gun 60 wide and 40 tall, and
	 * shells that rise 20 pixels per step.
	 */
	final int gunWidth, gunHeight, shellStep;
	/**
	 * Created on the first shot fired with sound on, then reused.
	 */
	ToneGenerator tone;

	/**
	 * Set by init: planeSpeed is pixels per step and planeInterval is steps between new planes.
	 */
	int startLives, planeSpeed, planeInterval;
	boolean playing = false;
	/**
	 * frames counts the steps since start; gunX is the horizontal center of the gun.
	 */
	int score, lives, frames, gunX;
	final ArrayList<Rect> planes = new ArrayList<Rect>();
	final ArrayList<Point> shells = new ArrayList<Point>();

	public GamePlayer(MainActivity activity, GameView view) {
		this.activity = activity;
		this.view = view;
		canvas = new Canvas(view.frame);
		gunWidth = view.width / 8;
		gunHeight = view.height / 20;
		shellStep = view.height / 40;
		gunX = view.width / 2;
		// The button spans the middle half of the width, starting two thirds down and a tenth of
		// the height tall; presses only test it between rounds.
		moreGames = new Rect(view.width / 4, view.height * 2 / 3, view.width * 3 / 4, view.height * 2 / 3 + view.height / 10);
		paint.setTextSize(view.height / 25);
	}

	public static String getUniqueId() {
		return UUID.randomUUID().toString();
	}

	/** Reads the settings; returns 0 when there is nothing to play. */
	public int init(ByteBuffer buffer, int size) {
		// Null or empty input gives 0 without touching the settings.
		if (buffer == null || size == 0) {
			return 0;
		}
		Properties settings = new Properties();
		try {
			// Reads only the first size bytes of the buffer's backing array, so the buffer must be
			// array-backed.
			settings.load(new ByteArrayInputStream(buffer.array(), 0, size));
			// A missing key makes getProperty return null and parseInt throw, so init returns 0; a
			// buffer with only lives fails this way.
			startLives = Integer.parseInt(settings.getProperty("lives"));
			planeSpeed = Integer.parseInt(settings.getProperty("planeSpeed"));
			planeInterval = Integer.parseInt(settings.getProperty("planeInterval"));
		} catch (Exception e) {
			return 0;
		}
		// A missing tilt key parses as false.
		sensorEnabled = tiltControlEnabled = Boolean.parseBoolean(settings.getProperty("tilt"));
		draw();
		return 1;
	}

	/** type: 32 press, 33 release, 34 move. */
	public void handleTouch(int x, int y, int type) {
		// Every touch type moves the gun, so dragging steers it.
		gunX = x;
		if (type != 32) {
			return;
		}
		if (playing) {
			fire();
		} else if (moreGames.contains(x, y)) {
			activity.requestMoreGames();
		} else {
			start();
		}
	}

	public void pause() {
		// Removing this runnable stops the loop, since run reposts itself each time.
		view.removeCallbacks(this);
	}

	public void resume() {
		// Removing first keeps repeated resume calls from starting two loops.
		view.removeCallbacks(this);
		view.postDelayed(this, view.frameMillis);
	}

	@Override
	public void run() {
		if (playing) {
			step();
		}
		draw();
		// The loop keeps running between rounds so the idle screen stays drawn.
		view.postDelayed(this, view.frameMillis);
	}

	void start() {
		playing = true;
		score = 0;
		lives = startLives;
		frames = 0;
		planes.clear();
		shells.clear();
		// Each field a previous round changed is reset here.
		activity.requestHideAd();
	}

	void fire() {
		// A shell starts at the gun's top edge, centered on the gun.
		shells.add(new Point(gunX, view.height - gunHeight));
		if (soundEnabled) {
			if (tone == null) {
				tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
			}
			// The beep lasts 50 milliseconds.
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
		}
	}

	void step() {
		// Pre-increment: with planeInterval 25, planes appear on steps 25, 50 and so on. Each
		// plane is gunWidth wide and half as tall, and starts just above the top edge.
		if (++frames % planeInterval == 0) {
			int x = random.nextInt(view.width - gunWidth);
			planes.add(new Rect(x, -gunWidth / 2, x + gunWidth, 0));
		}
		// Shells move before the planes, so the hit test below uses their new positions.
		for (Iterator<Point> s = shells.iterator(); s.hasNext();) {
			Point shell = s.next();
			shell.y -= shellStep;
			if (shell.y < 0) {
				s.remove();
			}
		}
		for (Iterator<Rect> p = planes.iterator(); p.hasNext();) {
			Rect plane = p.next();
			plane.offset(0, planeSpeed);
			// A plane counts as missed only once its top has passed the bottom edge.
			if (plane.top >= view.height) {
				p.remove();
				lives--;
				continue;
			}
			for (Iterator<Point> s = shells.iterator(); s.hasNext();) {
				Point shell = s.next();
				// The shell's path this step runs from y up to y plus shellStep. A shell moved
				// from 125 to 105 spans 105 to 125 and hits a plane now at 104 to 124, so fast
				// shells cannot pass through a plane.
				if (shell.x >= plane.left && shell.x < plane.right && shell.y <= plane.bottom && shell.y + shellStep >= plane.top) {
					s.remove();
					// One shell brings down one plane; break stops the inner loop, since this
					// plane is already removed.
					p.remove();
					score += 10;
					break;
				}
			}
		}
		// Checked once after all moves, so several planes missed in one step cost a life each
		// before the round ends.
		if (lives <= 0) {
			end();
		}
	}

	void end() {
		playing = false;
		SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// The best score is stored as a string, and a missing one counts as 0.
		if (score > Integer.parseInt(sp.getString("highScore", "0"))) {
			sp.edit().putString("highScore", String.valueOf(score)).commit();
			activity.handler.sendEmptyMessage(activity.msgHighScore);
		}
		activity.requestShowAd();
	}

	void draw() {
		canvas.drawColor(0xff87ceeb);
		paint.setColor(0xff2e7d32);
		canvas.drawRect(gunX - gunWidth / 2, view.height - gunHeight, gunX + gunWidth / 2, view.height, paint);
		paint.setColor(0xffc62828);
		for (Rect plane : planes) {
			canvas.drawRect(plane, paint);
		}
		paint.setColor(0xffffd600);
		for (Point shell : shells) {
			// A shell is drawn 4 pixels wide and half a step long, ending at its tip.
			canvas.drawRect(shell.x - 2, shell.y - shellStep / 2, shell.x + 2, shell.y, paint);
		}
		paint.setColor(0xff000000);
		canvas.drawText("Score: " + score + "   Lives: " + lives, 10, paint.getTextSize() * 2, paint);
		if (!playing) {
			canvas.drawText("Tap to play", view.width / 3, view.height / 2, paint);
			// The button is filled in the text color, so its label switches to white.
			canvas.drawRect(moreGames, paint);
			paint.setColor(0xffffffff);
			canvas.drawText("More Games", moreGames.left + 10, moreGames.centerY(), paint);
		}
		// invalidate makes GameView draw the updated bitmap again.
		view.invalidate();
	}
}
