/*
 * Abstract base for activities that may show a banner. Like the plain base, it localizes the
 * context, logs each lifecycle step, sets fullscreen or immersive mode and redirects to the intro
 * loading screen when no puzzle list database exists. For AlternateHostActivity subclasses,
 * onCreate also works out a banner gap from the screen width class and stored settings.
 * adjustBannerGap can then widen or narrow that gap from the database progress ratio and remotely
 * set thresholds, and the result becomes a banner-gap theme applied before super.onCreate. Pause
 * and destroy request a settings flush, and destroy also clears ad reward listeners.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.AdManager;

import app.data.PuzzleListDatabase;

import host.AlternateHostActivity;

import app.util.AppUtility;
import app.util.FirstInstallGate;
import app.util.LocaleHelper;
import app.util.ScreenWidthClass;
import app.util.SettingManager;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

public abstract class BaseBannerActivity extends FragmentActivity {

    /**
     * Starts false, unlike the plain base, and is replaced in onCreate. When it ends false,
     * immersive mode is set in onCreate and again on every onResume.
     */
    private boolean loaded = false;
    private boolean splashAllowed = true;

    /**
     * Cache for findActivityFileName; while it holds "NA", every call walks the stack again.
     */
    String activityName = "NA";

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

    public BaseBannerActivity() {
        super();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtility.logInfo(findActivityFileName(),"onStop");
    }

    // Finds the first activity source file on the call stack that is not a framework or base class, cached after the first lookup.
    private String findActivityFileName() {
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
                        // The first frame from the top whose file name contains "Activity" and
                        // "java" and is not in the exclusion list is taken. If none matches, the
                        // result stays "NA".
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

    // Widens or narrows the banner gap depending on the remotely configured ratio thresholds.
    private int adjustBannerGap(Context context, int currentBannerGap, int xLargeBannerGap, int largeBannerGap){
        // The gap changes only when the incoming value equals largeBannerGap or xLargeBannerGap
        // exactly. Any other value, or a missing database instance, is returned unchanged.
        int finalBannerGap = currentBannerGap;
        if(PuzzleListDatabase.hasInstance()){
            // A null context counts as a phone.
            boolean isTablet = context!=null && AppUtility.isTablet(context);
            int CTR_SIDE_1_PHONES_DEFAULT = 400;
            int CTR_SIDE_1_TABLETS_DEFAULT = 500;
            // highSideAdsCTR and higherSideAdsCTR are compared with the ratio times 100. Phones
            // use the first (default 400) and tablets the second (default 700).
            int CTR_SIDE_1 = SettingManager.getInstance(context).getInt("highSideAdsCTR",(isTablet? CTR_SIDE_1_TABLETS_DEFAULT: CTR_SIDE_1_PHONES_DEFAULT));

            int CTR_SIDE_2_PHONES_DEFAULT = 600;
            int CTR_SIDE_2_TABLETS_DEFAULT = 700;
            int CTR_SIDE_2 = SettingManager.getInstance(context).getInt("higherSideAdsCTR",(isTablet? CTR_SIDE_2_TABLETS_DEFAULT: CTR_SIDE_2_PHONES_DEFAULT));

            int CTR_SIDE_3_DEFAULT = 100;
            int CTR_SIDE_3 = SettingManager.getInstance(context).getInt("lowSideAdsCTR",CTR_SIDE_3_DEFAULT);

            double clickRatio = PuzzleListDatabase.getInstance().getProgressRatio();
            // A highSideAdsCTR of zero or less turns off widening for phones and tablets alike,
            // even though tablets compare against higherSideAdsCTR. Example on a phone with
            // defaults: a ratio of 4.5 gives 450, which is above 400, so a gap of 10 becomes 15.
            if(CTR_SIDE_1>0){
                if(isTablet) {
                    if(clickRatio*100>CTR_SIDE_2 && currentBannerGap==largeBannerGap)
                        finalBannerGap = xLargeBannerGap;
                }else{
                    if(clickRatio*100>CTR_SIDE_1 && currentBannerGap==largeBannerGap)
                        finalBannerGap = xLargeBannerGap;
                }
            }
            // A lowSideAdsCTR of zero or less turns off narrowing, and a ratio of zero never
            // narrows. With the default 100, a ratio of 0.5 gives 50, below 100, so a gap of 15
            // becomes 10. Both branches test the incoming gap, so at most one of them applies.
            if(CTR_SIDE_3>0){
                if(clickRatio>0 && clickRatio*100<CTR_SIDE_3 && currentBannerGap==xLargeBannerGap)
                    finalBannerGap = largeBannerGap;
            }
        }
        return finalBannerGap;
    }

    private void navigateToSplash() {
        try{
            AppUtility.logInfo("FragmentAllScreenActivityBase","navigateToSplashScreen");
            // Cleared before the intent is sent, so isSplashAllowed is already false even if the
            // redirect fails.
            splashAllowed = false;
            Intent splashIntent = new Intent(this, IntroLoadingActivity.class);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(splashIntent);
            // The intro activity is started first, and then this activity and those below it with
            // the same affinity are finished. Exceptions are logged, not rethrown.
            ActivityCompat.finishAffinity(this);
        }catch (Exception e){
            AppUtility.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtility.logInfo(findActivityFileName(),"onCreate");

        // The field's starting value is passed in, and the result is kept for onResume.
        loaded = AppUtility.isDisplaySizeAllowed(loaded);

        AppUtility.setFullscreen(this);
        if(!loaded)
            AppUtility.setImmersiveMode(this);

        // Only AlternateHostActivity subclasses get a banner-gap theme; other subclasses get at
        // most the tablet theme.
        if(this instanceof AlternateHostActivity){
            // An unset or unparsable width type is read as UNKNOWN, which takes the base gap of
            // 10.
            ScreenWidthClass screenWidthType = ScreenWidthClass.parseOrUnknown(SettingManager.getInstance(this).getString("currentScreenWidthType", ScreenWidthClass.UNKNOWN.toString()));
            int BASE_BANNER_GAP_NUMBER = screenWidthType==ScreenWidthClass.WIDEST || screenWidthType==ScreenWidthClass.WIDER || screenWidthType==ScreenWidthClass.WIDE? 15:10;
            int CURRENT_BANNER_GAP = SettingManager.getInstance(this).getInt("puzzlePLayBannerInventoryGap", BASE_BANNER_GAP_NUMBER);
            // The stored gap can raise the base but never lower it. On a WIDE screen a stored 10
            // becomes max(15, 10) = 15, while on an UNKNOWN one a stored 12 stays 12.
            CURRENT_BANNER_GAP = Math.max(BASE_BANNER_GAP_NUMBER, CURRENT_BANNER_GAP);
            int X_LARGE_BANNER_GAP_NUMBER = 15;
            int LARGE_BANNER_GAP_NUMBER = 10;
            // The constants 15 and 10 match the xLarge and large values tested in adjustBannerGap
            // and in the theme choice below.
            CURRENT_BANNER_GAP = adjustBannerGap(BaseBannerActivity.this, CURRENT_BANNER_GAP, X_LARGE_BANNER_GAP_NUMBER, LARGE_BANNER_GAP_NUMBER);
            // Themes are chosen by exact gap value. With allowsBuild44Features, a value that
            // matches none falls back to AppThemeTablet; without it no theme is set, and the
            // activity keeps its declared theme.
            if(FirstInstallGate.allowsBuild44Features(this)){
            if(CURRENT_BANNER_GAP == 15)
                this.setTheme(R.style.AppThemeTabletBannerGapXLarge);
            else if(CURRENT_BANNER_GAP == 10)
                this.setTheme(R.style.AppThemeTabletBannerGapLarge);
            else if(CURRENT_BANNER_GAP == 5)
                this.setTheme(R.style.AppThemeTabletBannerGap);
            else this.setTheme(R.style.AppThemeTablet);
            }else {
                if (CURRENT_BANNER_GAP == 15)
                    this.setTheme(R.style.AppThemeBannerGapXLarge);
                else if (CURRENT_BANNER_GAP == 10)
                    this.setTheme(R.style.AppThemeBannerGapLarge);
                else if (CURRENT_BANNER_GAP == 5)
                    this.setTheme(R.style.AppThemeBannerGap);
            }
        }else if(FirstInstallGate.allowsBuild44Features(this)){
            this.setTheme(R.style.AppThemeTablet);
        }

        // The redirect happens after the theme is chosen, and super.onCreate still runs because
        // the framework requires it.
        if(!PuzzleListDatabase.hasInstance()){
            navigateToSplash();
        }

        // Every setTheme call above comes before this line, so the window is built with the chosen
        // theme.
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtility.logInfo(findActivityFileName(),"onDestroy");
        // The settings flush and the clearing of ad listeners run only for singletons that are
        // already initialized.
        if(SettingManager.isInitialized())
            SettingManager.getInstance(this).scheduleFlush();
        if(AdManager.isInitialized())
            AdManager.getInstance().clearRewardListeners();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtility.logInfo(findActivityFileName(),"onRestart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtility.logInfo(findActivityFileName(),"onPause");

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

        // Unlike the plain base, immersive mode is reapplied on every resume, not only after a
        // restart.
        if(!loaded)
            AppUtility.setImmersiveMode(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtility.logInfo(findActivityFileName(),"onSaveInstanceState");
    }
}
