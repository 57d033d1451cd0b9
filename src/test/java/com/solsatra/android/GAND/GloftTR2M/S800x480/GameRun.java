package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.platform.runtime.GameBase;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the game from its launcher activity, as Android starts it, for the job tests: frames,
 * taps and keys reach it as they reach it on a device. The test classes that use it run with
 * {@code @Config(qualifiers = GameRun.SCREEN)}, so the view is the game's 854x480 screen, and each
 * launches the game once (surefire gives each test class a new JVM: the engine is static).
 */
final class GameRun {

	static final String SCREEN = "w854dp-h480dp-land-mdpi";

	static ActivityController<? extends Activity> game;

	/** The game {@link #savedGame} gives, until launch puts it in the record. */
	private static byte[] saved;

	private GameRun() {
	}

	/**
	 * Starts the game as {@link #start} does, then runs to the main menu (state 6). A game given
	 * by {@link #savedGame} replaces the record as soon as the splash has written it, and the
	 * engine reads it as a start reads a saved game.
	 */
	static void launch() throws Exception {
		start();
		if (saved != null) {
			for (int i = 0; i < 900 && RuntimeEnvironment.getApplication().fileList().length == 0; i++) {
				frames(1);
			}
			storeRecord(saved);
			saved = null;
			java.lang.reflect.Method load = GameEngine.class.getDeclaredMethod("loadProgress");
			load.setAccessible(true);
			load.invoke(null);
		}
		until(6, 900);
	}

	/**
	 * Creates the launcher activity, then the activity it starts first (Start, which configures
	 * the porting layer), then resumes the launcher; returns the intent that started Start.
	 */
	static Intent start() throws Exception {
		GameBase.launched = false;
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		game = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		game.create();
		Intent start = shadowOf(game.get()).getNextStartedActivity();
		Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).create();
		game.start().resume().visible();
		return start;
	}

	/** Runs n frames of the loop. */
	static void frames(int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) n * 1000 / FeatureFlags.frameRate));
	}

	/** Runs frames until the screen state is `state`, at most `max` frames; returns whether it was reached. */
	static boolean until(int state, int max) {
		for (int i = 0; i < max && GameEngine.currentState != state; i++) {
			frames(1);
		}
		return GameEngine.currentState == state;
	}

	static View view() {
		return ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A finger down and up at a point of the game screen, then the frames that handle it. */
	static void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(3);
	}

	static void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view().dispatchTouchEvent(event);
		event.recycle();
	}

	/** An Android key pressed and released, then the frames that handle it. */
	static void key(int keyCode) {
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames(2);
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(3);
	}

	/** Taps the middle of button `action` where screen layout `layout` (of "/20") puts it. */
	static void press(int layout, int action) throws Exception {
		short[] b = ((short[][][]) engine("charTable"))[layout][action];
		tap(b[2] + b[15], b[3] + b[16]);
	}

	/** The text record `item` of screen layout `layout` shows. */
	static String shown(int layout, int item) throws Exception {
		return ((String[][]) engine("objectText"))[layout][item];
	}

	/**
	 * Before launch: a game saved earlier (the 296-byte record, English, sound on at full
	 * volume), with the given bytes: pairs of offset and value.
	 */
	static void savedGame(int... offsetAndValue) throws Exception {
		byte[] record = new byte[296];
		int[] base = { 0, 1, 2, 1, 3, 1, 4, 100, 5, 100, 11, 172, 15, 172 };
		for (int[] pairs : new int[][] { base, offsetAndValue }) {
			for (int i = 0; i < pairs.length; i += 2) {
				record[pairs[i]] = (byte) pairs[i + 1];
			}
		}
		saved = record;
	}

	/** The bytes of the one record the game has written in the app's storage. */
	static byte[] record() {
		return GLLib.loadRecord(recordName());
	}

	/** Writes the bytes of that record. */
	static void storeRecord(byte[] bytes) {
		GLLib.saveRecord(recordName(), bytes);
	}

	private static String recordName() {
		String[] names = RuntimeEnvironment.getApplication().fileList();
		if (names.length != 1) {
			throw new AssertionError("one record expected, found " + names.length);
		}
		return names[0];
	}

	/** A static field of the engine, private ones too. */
	static Object engine(String name) throws Exception {
		java.lang.reflect.Field f = GameEngine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Taps x, y until the screen state is `state`, at most `max` taps; a level that loads is tapped once its prompt shows. */
	static void tapUntil(int state, int x, int y, int max) throws Exception {
		for (int i = 0; i < max && GameEngine.currentState != state; i++) {
			awaitPrompt();
			tap(x, y);
		}
	}

	/**
	 * While a level loads (state 4), runs frames until its "tap to start" prompt has shown: the
	 * prompt blinks on the wall clock, so real time passes between the frames too.
	 */
	static void awaitPrompt() throws Exception {
		for (int i = 0; i < 600 && GameEngine.currentState == 4 && !(Boolean) engine("restartFlag"); i++) {
			frames(1);
			Thread.sleep(5);
		}
	}

	/** From the main menu of a saved game: taps play, start it once loaded and page its opening scene to its end. */
	static boolean enterLevel() throws Exception {
		tapUntil(16, 427, 240, 90);
		for (int i = 0; i < 30 && GameEngine.isAnyScriptRunning(); i++) {
			frames(1);
		}
		return until(16, 90);
	}

	/**
	 * Into the level's end (column 38). The walk there is long, so the player is first put in the
	 * cell before it (column 37, row 6); then the stick (its base at 195, 305) takes it right. The
	 * finger stays on the stick: lifting it is a touch the next screen sees (liftStick).
	 */
	static void reachEnd() {
		GameWorld.player.posX = 1500;
		GameWorld.player.posY = 260;
		walkRight(20);
	}

	/** Holds the stick (its base at 195, 305) to the right while the screen state is 16, at most n frames; the finger stays on it. */
	static void walkRight(int n) {
		touch(MotionEvent.ACTION_DOWN, 195, 305);
		touch(MotionEvent.ACTION_MOVE, 295, 305);
		for (int i = 0; i < n && GameEngine.currentState == 16; i++) {
			frames(1);
		}
	}

	static void liftStick() {
		touch(MotionEvent.ACTION_UP, 295, 305);
		frames(2);
	}
}
