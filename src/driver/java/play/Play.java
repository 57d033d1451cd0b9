package play;

import static org.robolectric.Shadows.shadowOf;

import app.platform.ui.DisplayConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Plays the game the way its host would: starts the launcher activity, runs the frame loop on the
 * main looper, delivers taps, drags, keys and accelerometer readings to the game, pauses and resumes
 * the activity, prints the activities the game starts and its finish, and writes the frames asked
 * for as PNG files. The commands come from the file named by -Dplay.input or from -Dplay.commands
 * (separated by ';'); README.md, "Starting the game", describes them. It asserts nothing; only the
 * Maven profile "play" builds and runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	private static final String ENGINE = "com.solsatra.android.GAND.GloftTR2M.S800x480.GameEngine";
	private static final String FLAGS = "com.solsatra.android.GAND.GloftTR2M.S800x480.FeatureFlags";
	private static final int GAME_WIDTH = 854, GAME_HEIGHT = 480;

	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private ActivityController<? extends Activity> game;
	private Activity activity;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private View view;
	private File out;
	private long period, firstFrame, downTime;
	private int frame, state = Integer.MIN_VALUE;
	private boolean finished;

	@Test
	public void play() throws Exception {
		List<String> script = script();
		out = new File(System.getProperty("play.out", "target/play"));
		out.mkdirs();
		for (File old : out.listFiles((dir, name) -> name.startsWith("frame-") && name.endsWith(".png"))) {
			old.delete();
		}
		period = 1000 / staticInt(FLAGS, "frameRate");
		launch();
		for (int i = 0; i < script.size(); i++) {
			String[] w = script.get(i).replaceFirst("#.*", "").trim().split("\\s+");
			try {
				if (!w[0].isEmpty()) {
					command(w);
					track();
				}
			} catch (RuntimeException e) {
				System.out.println("frame " + frame + " state " + state + ": stopped at line " + (i + 1) + ": " + script.get(i));
				throw e;
			}
		}
	}

	private static List<String> script() throws Exception {
		String commands = System.getProperty("play.commands");
		if (commands != null) {
			return Arrays.asList(commands.split(";"));
		}
		return Files.readAllLines(new File(System.getProperty("play.input", "play/example.txt")).toPath());
	}

	/** Starts the MAIN/LAUNCHER activity and the activities it starts for a result, as Android does. */
	private void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The device has an accelerometer; the game registers its listener on the first resume.
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		game = Robolectric.buildActivity(activityClass(main), main);
		activity = game.get();
		firstFrame = SystemClock.uptimeMillis();
		game.create().start().postCreate(null).resume();
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			game.pause();
			ActivityController<? extends Activity> other = Robolectric.buildActivity(activityClass(next), next).create();
			// An activity that finishes in onCreate goes straight to onDestroy; Start does.
			if (!other.get().isFinishing()) {
				throw new IllegalStateException(next.getComponent() + " did not finish in onCreate");
			}
			shadowOf(activity).receiveResult(next, shadowOf(other.get()).getResultCode(), shadowOf(other.get()).getResultIntent());
			firstFrame = SystemClock.uptimeMillis();
			game.resume();
			other.destroy();
		}
		game.visible();
		looper.idle();
		frame = 1;
		view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("started " + launcher.activityInfo.name + ", view " + view.getClass().getName() + " " + view.getWidth() + "x"
				+ view.getHeight() + ", a frame every " + period + " ms");
		track();
	}

	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	private void command(String[] w) throws Exception {
		switch (w[0]) {
		case "wait":
			advance(frame + number(w, 1, 1));
			break;
		case "at":
			advance(number(w, 1, frame));
			break;
		case "tap":
			touch(MotionEvent.ACTION_DOWN, number(w, 1, 0), number(w, 2, 0));
			advance(frame + number(w, 3, 1));
			touch(MotionEvent.ACTION_UP, number(w, 1, 0), number(w, 2, 0));
			break;
		case "drag":
			int steps = Math.max(1, number(w, 5, 10));
			touch(MotionEvent.ACTION_DOWN, number(w, 1, 0), number(w, 2, 0));
			for (int i = 1; i <= steps; i++) {
				advance(frame + 1);
				touch(MotionEvent.ACTION_MOVE, number(w, 1, 0) + (number(w, 3, 0) - number(w, 1, 0)) * i / steps,
						number(w, 2, 0) + (number(w, 4, 0) - number(w, 2, 0)) * i / steps);
			}
			advance(frame + 1);
			touch(MotionEvent.ACTION_UP, number(w, 3, 0), number(w, 4, 0));
			break;
		case "key":
			int code = KeyEvent.class.getField("KEYCODE_" + w[1].toUpperCase().replaceFirst("^KEYCODE_", "")).getInt(null);
			key(KeyEvent.ACTION_DOWN, code);
			advance(frame + number(w, 2, 1));
			key(KeyEvent.ACTION_UP, code);
			break;
		case "pause":
			// Another app comes to the front: the activity is paused and stopped; "resume" brings it back.
			game.pause().stop();
			break;
		case "resume":
			game.restart().resume();
			break;
		case "tilt":
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
					new float[] { Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]) }).build());
			break;
		case "shot":
			shot(w.length > 1 ? w[1] : null);
			break;
		default:
			throw new IllegalArgumentException("unknown command " + w[0]);
		}
	}

	private static int number(String[] w, int i, int otherwise) {
		return i < w.length ? Integer.parseInt(w[i]) : otherwise;
	}

	/** Runs the frame loop until frame `target` has run (frame 1 runs at start). */
	private void advance(int target) throws Exception {
		while (frame < target) {
			frame++;
			long due = firstFrame + (frame - 1) * period;
			looper.idleFor(Duration.ofMillis(Math.max(0, due - SystemClock.uptimeMillis())));
			track();
		}
	}

	/** Prints the screen state id whenever it changes, each activity the game starts, and its finish. */
	private void track() throws Exception {
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("frame " + frame + ": starts an activity: " + next.getAction() + " " + next.getDataString());
		}
		if (activity.isFinishing() && !finished) {
			System.out.println("frame " + frame + ": the activity finishes");
			finished = true;
		}
		int now = stateId();
		if (now != state) {
			System.out.println("frame " + frame + ": state " + now);
			state = now;
		}
	}

	private static int stateId() throws Exception {
		return staticInt(ENGINE, System.getProperty("play.stateField", "currentState"));
	}

	private static int staticInt(String className, String name) throws Exception {
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(null);
	}

	/** A touch at a point of the 854x480 game screen, scaled to the view as the engine shows it. */
	private void touch(int action, int x, int y) {
		float sx = view.getWidth() / (float) GAME_WIDTH, sy = view.getHeight() / (float) GAME_HEIGHT;
		if (DisplayConfig.keepAspect) {
			sx = sy = Math.min(sx, sy);
		}
		sx *= DisplayConfig.scaleX;
		sy *= DisplayConfig.scaleY;
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, at[0] + (view.getWidth() - GAME_WIDTH * sx) / 2 + (x + 0.5f) * sx,
				at[1] + (view.getHeight() - GAME_HEIGHT * sy) / 2 + (y + 0.5f) * sy, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	private void key(int action, int code) {
		long now = SystemClock.uptimeMillis();
		if (action == KeyEvent.ACTION_DOWN) {
			downTime = now;
		}
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(downTime, now, action, code, 0));
	}

	/** Writes what the game's view shows now. */
	private void shot(String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(out, String.format("frame-%04d%s.png", frame, name == null ? "" : "-" + name));
		try (OutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println(file.getPath() + "  frame " + frame + "  state " + stateId());
	}
}
