/*
 * Launcher activity that sets the wrapper, display and game feature flags, then runs the device
 * optimizer on the default display. Afterwards it finishes itself and marks the game launched. It
 * shows no UI of its own, and all of its work happens in onCreate.
 */
package com.solsatra.android.GAND.GloftTR2M;

import app.platform.runtime.GameBase;
import app.platform.ui.DisplayConfig;
import app.platform.ui.InputConfig;
import com.solsatra.android.wrapper.DeviceOptimizer;
import com.solsatra.android.wrapper.WrapperConfig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class Start extends Activity {
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		DisplayConfig.setScale(1.0f, 1.0f);
		WrapperConfig.debugMode = false;
		WrapperConfig.fullscreen = true;
		DisplayConfig.setKeepAspect(true);
		DisplayConfig.setSmoothScaling(true);
		DisplayConfig.setLeftSoftKey(-7);
		DisplayConfig.setRightSoftKey(-8);
		InputConfig.configure(false, false);
		GameBase.enableDebug = false;
		GameBase.enableLogging = false;
		GameBase.enableDemo = false;
		GameBase.enableTrial = false;
		GameBase.enableOnlineCheck = false;
		GameBase.enableSound = true;
		GameBase.enableVibration = true;
		GameBase.enableIgp = true;
		GameBase.enableBilling = false;
		GameBase.enableSms = false;
		GameBase.enableWap = false;
		GameBase.enableTouch = true;
		GameBase.enableKeyboard = true;
		GameBase.enableNetwork = false;
		GameBase.enableCloud = false;
		GameBase.enableLicenseCheck = false;
		GameBase.platformCode = "GAND";
		GameBase.igpCode = GameBase.readSetting(this, "GAME-IGP-CODE");
		GameBase.VERSION = "110";
		DeviceOptimizer.enabled = true;

		// Each list argument is a comma-separated string split into an array. The first has 17
		// entries, from 0 to 400 in steps of 25.
		new DeviceOptimizer(this, 0.01f, "0,25,50,75,100,125,150,175,200,225,250,275,300,325,350,375,400".split(","), "${env.PHONE_LIST_OPTIMIZE}".split(","), "${env.RESOLUTION_OPTIMIZE}".split(","), "com.solsatra.android.GAND.GloftTR2M");
		// "window" is the platform's window service name; its default display is handed to the
		// optimizer along with the package manager.
		DeviceOptimizer.apply(getPackageManager(), ((WindowManager) getSystemService("window")).getDefaultDisplay());
		// finish only requests the activity's teardown, so the flag below is still set within this
		// same onCreate call.
		finish();
		GameBase.launched = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Blocks the thread calling onResume, which is the main thread for activity callbacks,
			// for one second. An interruption is swallowed and ends the wait early.
			Thread.sleep(1000L);
		} catch(Exception exception) {
		}
	}
}
