/*
 * Abstract base for the app's activities that share one startup routine. It applies the user's
 * language to the base context and logs each lifecycle callback under a name found from the call
 * stack. It also reports device orientation as an analytics event, switches to fullscreen or
 * immersive mode and picks the tablet theme. When no puzzle list database exists yet, it restarts
 * the app at the intro loading screen. Settings are flushed when the activity pauses or is
 * destroyed, and ad reward listeners are cleared on destroy.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.AdManager;

import app.data.PuzzleListDatabase;

import app.util.AppUtility;
import app.util.FirstInstallGate;
import app.util.LocaleHelper;
import app.util.SettingManager;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Starts true and is replaced in onCreate by AppUtility.isDisplaySizeAllowed. Whenever it ends
     * false, immersive mode is applied in onCreate and again in onRestart.
     */
    private boolean loaded = true;
    /**
     * Cleared by navigateToSplash, so subclasses can see through isSplashAllowed that a redirect
     * to the intro screen has begun.
     */
    private boolean splashAllowed = true;
    /**
     * Cache for findActivityFileName; the value "NA", compared ignoring case, means no name has
     * been found yet.
     */
    String activityName = "NA";

	public BaseActivity() {
	}

    protected boolean isSplashAllowed(){
        return splashAllowed;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.applyUserLanguage(context));
    }

    protected boolean isLoaded(){
        return this.loaded;
    }

    // Finds the first activity source file on the call stack that is not a framework or base class, cached after the first lookup.
    private String findActivityFileName() {
        // A cached name is returned at once. Because a failed lookup stores "NA", a search that
        // found nothing is repeated on the next call.
        if(!activityName.equalsIgnoreCase("NA")) return activityName;
        String result = "NA";
        try{
            StackTraceElement[] stackThreadsElements = Thread.currentThread().getStackTrace();
            if (stackThreadsElements != null) {
                List<String> commonNamesList = new ArrayList<>(
                        Arrays.asList("Activity.java",
                                "ResumeActivityItem.java",
                                "LaunchActivityItem.java",
                                "ActivityThread.java",
                                "CustomAppThemedActivityBase.java",
                                "FragmentFullScreenActivityBase.java",
                                "FragmentFullScreenActivityBase.java")
                        );
                for (int i = 0; i < stackThreadsElements.length; i++) {
                    StackTraceElement element = stackThreadsElements[i];
                    if(element != null){
                        String fName = element.getFileName();
                        // Matching is case-sensitive. A frame qualifies only if its file name
                        // contains both "Activity" and "java" and is not one of the excluded
                        // names, and the first such frame from the top of the stack wins.
                        if(fName!=null && fName.indexOf("Activity")>-1 && fName.indexOf("java")>-1 && !commonNamesList.contains(fName)){
                            result = fName;
                            break;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        activityName = result;
        return result;
    }

    private void logDeviceOrientation(Context context) {
        try {
            boolean isTablet = AppUtility.isTablet(context);
            String deviceOrientation;
            // Any orientation other than landscape, including square or undefined, is reported as
            // portrait; for example, a phone held upright yields "PHONE_PORTRAIT".
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (isTablet) deviceOrientation = "TABLET_LANDSCAPE";
                else deviceOrientation = "PHONE_LANDSCAPE";
            } else {
                if (isTablet) deviceOrientation = "TABLET_PORTRAIT";
                else deviceOrientation = "PHONE_PORTRAIT";
            }

            String activityName = findActivityFileName();
            Bundle params = new Bundle();
            params.putString("action",deviceOrientation);
            params.putString("actionValue", activityName);

            // The event carries the orientation under "action" and the looked-up activity file
            // name under "actionValue".
            AppUtility.logAnalyticsEvent(context,"DEVICE_ORIENTATION",params);

            AppUtility.logInfo(activityName, deviceOrientation);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void navigateToSplash() {
        try {
            AppUtility.logInfo(findActivityFileName(),"navigateToSplashScreen");
            // Cleared before the intent is sent, so the flag is already false even if starting the
            // activity throws.
            splashAllowed = false;
            Intent splashIntent = new Intent(this, IntroLoadingActivity.class);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(splashIntent);
            // finishAffinity closes this activity and the ones below it in the task with the same
            // affinity. Failures anywhere in the redirect are logged rather than thrown.
            ActivityCompat.finishAffinity(this);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }
    @Override
	protected void onCreate(Bundle savedInstanceState) {

        AppUtility.logInfo(findActivityFileName(),"onCreate");

        logDeviceOrientation(BaseActivity.this);
        // The field's current value is passed in and the result kept, so this outcome decides
        // immersive mode both now and in onRestart.
        loaded = AppUtility.isDisplaySizeAllowed(loaded);

        AppUtility.setFullscreen(this);
        if(!loaded)
            AppUtility.setImmersiveMode(this);

        // The theme is set before super.onCreate so that the window and the views created
        // afterwards use it.
        if(FirstInstallGate.allowsBuild44Features(this)){
            this.setTheme(R.style.AppThemeTablet);
        }
        // Without a database instance the activity redirects to the intro screen. super.onCreate
        // must still run below, because the framework requires every onCreate to call through to
        // it.
        if(!PuzzleListDatabase.hasInstance()){
            navigateToSplash();
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtility.logInfo(findActivityFileName(),"onStart");
    }


    @Override
    protected void onStop() {
        super.onStop();
        AppUtility.logInfo(findActivityFileName(),"onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtility.logInfo(findActivityFileName(),"onDestroy");
        // Both singletons are used only once they are initialized, so an activity destroyed early
        // in startup does not touch them.
        if(SettingManager.isInitialized())
            SettingManager.getInstance(this).scheduleFlush();
        if(AdManager.isInitialized())
            AdManager.getInstance().clearRewardListeners();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtility.logInfo(findActivityFileName(),"onRestart");

        // Immersive mode is reapplied when the activity comes back from being stopped, using the
        // same check as onCreate.
        if(!loaded)
            AppUtility.setImmersiveMode(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtility.logInfo(findActivityFileName(),"onPause");
        // Pausing also requests a settings flush, so one is scheduled even if the process is
        // killed before onDestroy.
        if(SettingManager.isInitialized())
            SettingManager.getInstance(this).scheduleFlush();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppUtility.logInfo(findActivityFileName(),"onRestoreInstanceState");
    }

    @Override
	protected void onResume() {
	    super.onResume();
        AppUtility.logInfo(findActivityFileName(),"onResume");

    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        AppUtility.logInfo(findActivityFileName(),"onSaveInstanceState");

	}

}
