/*
 * Lighter base for fullscreen activities that may start before settings exist. It applies the
 * user's language only once SettingManager is initialized, sets fullscreen and, when needed,
 * immersive mode, and picks the tablet theme before super.onCreate.
 */
package app.base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.util.AppUtility;
import app.util.FirstInstallGate;
import app.util.LocaleHelper;
import app.util.SettingManager;

import tek.games.net.jigsawpuzzle.R;

public abstract class BaseFullScreenActivity extends FragmentActivity {

	private boolean loaded = false;
	@Override
	protected void attachBaseContext(Context context) {
		// Before settings are initialized, the context is passed through without a language
		// change.
		if(SettingManager.isInitialized()) {
			super.attachBaseContext(LocaleHelper.applyUserLanguage(context));
		}else{
			super.attachBaseContext(context);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		loaded = AppUtility.isDisplaySizeAllowed(loaded);

        AppUtility.setFullscreen(this);
		if(!loaded)
			AppUtility.setImmersiveMode(this);

		if(SettingManager.isInitialized()) {
			if (FirstInstallGate.allowsBuild44Features(this)) {
				this.setTheme(R.style.AppThemeTablet);
			}
		}else{
			// Without settings, the tablet theme follows AppUtility.isTablet instead of
			// FirstInstallGate.
			if(AppUtility.isTablet(this)) {
				this.setTheme(R.style.AppThemeTablet);
			}
		}
		super.onCreate(savedInstanceState);
			
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(SettingManager.isInitialized())
			SettingManager.getInstance(this).scheduleFlush();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Immersive mode is set again on each resume whenever loaded ended false.
		if(!loaded)
			AppUtility.setImmersiveMode(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(SettingManager.isInitialized())
			SettingManager.getInstance(this).scheduleFlush();
	}
}
