package app.platform.runtime;

import com.solsatra.android.GAND.GloftTR2M.FullscreenHelper;
import com.solsatra.android.GAND.GloftTR2M.Start;
import com.solsatra.android.wrapper.Utils;
import com.solsatra.android.wrapper.WrapperConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's activity, in the role of a MIDlet: Start sets the flags below, then the activity
 * calls startGame on every resume and pauseGame on every pause.
 */
public abstract class GameBase extends Activity {

	/** Feature switches set by Start. */
	public static boolean enableDebug, enableLogging, enableDemo, enableTrial, enableOnlineCheck, enableSound,
			enableVibration, enableIgp, enableBilling, enableSms, enableWap, enableTouch, enableKeyboard,
			enableNetwork, enableCloud, enableLicenseCheck;
	public static String platformCode;
	public static String igpCode;
	public static String VERSION;

	/** Set by Start once it has configured the porting layer. */
	public static boolean launched = false;

	/** A controller's sensor, registered again on each resume of the engine; none is made here. */
	public static ControllerSensor m_controllerSensor;
	public static Object m_gl;

	/** The game's settings file in the assets. */
	private static final String SETTINGS = "app.properties";

	private Properties settings;

	/** pauseGame must not run before the first startGame. */
	private boolean started = false;

	public interface ControllerSensor {
		public void register(Object gl);
	}

	/**
	 * Reads a value of the manifest's application meta-data; null when it is absent.
	 */
	public static String readSetting(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public abstract void startGame();

	public abstract void pauseGame();

	/**
	 * The game's settings file, read once; empty when there is none.
	 */
	public Properties getAppProperties() {
		if (settings == null) {
			settings = new Properties();
			try (InputStream in = getAssets().open(SETTINGS)) {
				settings.load(in);
			} catch (IOException e) {
				// no settings file: every key is absent
			}
		}
		return settings;
	}

	/**
	 * Reads a value of the game's settings file; null when it is absent.
	 */
	public String getAppProperty(String key) {
		return getAppProperties().getProperty(key);
	}

	public String getProperty(String key) {
		return getAppProperty(key);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Start configures the layer first; this activity resumes when it has finished.
		if (!launched) {
			startActivityForResult(new Intent(this, Start.class), 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (launched) {
			Utils.setContext(this);
			if (WrapperConfig.fullscreen) {
				FullscreenHelper.enableLowProfile(this);
			}
			startGame();
			started = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (started) {
			pauseGame();
		}
	}
}
