/*
 * Robolectric tests that drive GamePlayer through a real MainActivity. launch builds the activity,
 * takes its static player and drains the main looper. frames advances the looper clock so the
 * posted frame runnables run, and touch sends motion events to the activity. The Studio rule runs
 * the local server for each test. Some tests call step and end directly; others play whole rounds
 * by touch.
 */
package com.evlero.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evlero.worldwar.AppsList;
import com.evlero.worldwar.MainActivity;
import com.evlero.worldwar.R;
import com.evlero.worldwar.Studio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GamePlayerTest
{
	@Rule
	public Studio studio = new Studio();

	ActivityController<MainActivity> controller;
	MainActivity activity;
	GamePlayer player;

	void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The player is a static field of MainActivity, so it is read only after setup.
		player = MainActivity.mPlayer;
		// Runs the tasks posted during setup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, int x, int y) {
		activity.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	void frames(int count) {
		// Advances 40 milliseconds per frame; the pause test relies on this being one frame
		// period, since it expects exactly 50 steps from frames(50).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40L * count));
	}

	SharedPreferences prefs() {
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}

	View banner() {
		FrameLayout container = activity.findViewById(R.id.adcontainer);
		// Child 0 is the game view and child 1 is the banner.
		return container.getChildAt(1);
	}

	/** Plays a round by touch: shoots what comes, then lets planes through until the round ends. */
	int playRound(int shots) {
		// Starts the round with a touch near the corner, away from the more-games button.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_UP, 10, 10);
		assertTrue(player.playing);
		// The 2000-frame cap makes a round that never ends fail at the assertion instead of
		// hanging.
		for (int i = 0; i < 2000 && player.playing; i++) {
			// Aims at the oldest plane only while the score is below shots; after that it holds
			// fire, so planes pass until no lives are left.
			if (player.score < shots && !player.planes.isEmpty()) {
				int x = player.planes.get(0).centerX();
				// The move comes first so the gun is under the plane when the press fires.
				touch(MotionEvent.ACTION_MOVE, x, 300);
				touch(MotionEvent.ACTION_DOWN, x, 300);
				touch(MotionEvent.ACTION_UP, x, 300);
			}
			frames(1);
		}
		assertFalse(player.playing);
		return player.score;
	}

	@Test
	public void roundFromTheActivityKeepsANewHighScore() {
		launch();
		assertSame(player.view, ((FrameLayout)activity.findViewById(R.id.adcontainer)).getChildAt(0));
		assertEquals(View.VISIBLE, banner().getVisibility());
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		// One frame lets the activity hide the banner after the round starts.
		frames(1);
		assertEquals(View.INVISIBLE, banner().getVisibility());
		// Pausing and resuming mid-round must leave the loop running.
		controller.pause().resume();
		int score = playRound(30);
		// Shooting stops only once the score reaches shots, so the score is at least 30.
		assertTrue(score >= 30);
		assertEquals(String.valueOf(score), prefs().getString("highScore", null));
		assertEquals("New highest score!You can submit score to leaderboard!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, banner().getVisibility());
		// Sound is on by default, so the shots played tones.
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void aDownedPlaneScoresAndAMissedOneCostsALife() {
		launch();
		player.start();
		// The shell shares the plane's x range and, after moving up, overlaps it. The second plane
		// sits so low that one step takes it past the bottom edge.
		player.planes.add(new Rect(100, 100, 140, 120));
		player.shells.add(new Point(120, 125));
		player.planes.add(new Rect(200, 467, 240, 469));
		player.step();
		assertEquals(10, player.score);
		// The missed plane leaves 2, which means the settings start with three lives.
		assertEquals(2, player.lives);
		assertTrue(player.planes.isEmpty() && player.shells.isEmpty());
		// With one life left, the next missed plane ends the round.
		player.lives = 1;
		player.planes.add(new Rect(200, 467, 240, 469));
		player.step();
		assertFalse(player.playing);
	}

	@Test
	public void aLowerScoreKeepsTheBest() {
		launch();
		// A stored best of 50 beats 30, so no message and no toast follow.
		prefs().edit().putString("highScore", "50").commit();
		player.start();
		player.score = 30;
		player.end();
		// Delivers any message that end might have sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("50", prefs().getString("highScore", null));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aPausedGameStandsStillWithoutWakeLockOrSensors() {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before launch so the activity can register a listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		launch();
		player.start();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, shadowOf(sensors).getListeners().size());
		controller.pause();
		// The step count must not change while paused.
		int frames = player.frames;
		frames(50);
		assertEquals(frames, player.frames);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		frames(50);
		assertEquals(frames + 50, player.frames);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		int gunX = player.gunX;
		// Tilting to negative x must move the gun to the right.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {-5, 0, 9.8f}).build());
		assertTrue(player.gunX > gunX);
	}

	@Test
	public void theBackKeyPausesTheGameUntilTheQuitDialogCloses() {
		launch();
		player.start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("   quit game?  ", shadowOf(quit).getTitle().toString());
		int frames = player.frames;
		// The quit dialog pauses the loop, so no steps run while it is open.
		frames(10);
		assertEquals(frames, player.frames);
		// Negative closes the dialog and resumes play; positive opens the games list; neutral
		// kills the process.
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		frames(10);
		assertTrue(player.frames > frames);

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(1);
		assertEquals(AppsList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		frames(1);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void soundFollowsTheSetting() {
		launch();
		prefs().edit().putBoolean("sound", false).commit();
		// Restarting the lifecycle makes the activity read the sound setting again.
		controller.stop().restart().start().resume();
		player.start();
		player.fire();
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void theMoreGamesButtonAsksForMoreGames() {
		launch();
		// A press in the button's center between rounds must not start a round.
		touch(MotionEvent.ACTION_DOWN, player.moreGames.centerX(), player.moreGames.centerY());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player.playing);
		assertEquals("More Free Games", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void initFindsNothingToPlay() {
		launch();
		assertEquals(0, player.init(null, 0));
		assertEquals(0, player.init(ByteBuffer.allocate(0), 0));
		byte[] noSettings = "lives=3\n".getBytes();
		// A config with only lives lacks the other keys, so init returns 0.
		assertEquals(0, player.init(ByteBuffer.wrap(noSettings), noSettings.length));
	}
}
