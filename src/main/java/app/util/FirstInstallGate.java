package app.util;

import android.content.Context;

/**
 * Caches feature gates based on the build number of the app's first install.
 */
public abstract class FirstInstallGate {

	private static int firstInstallBuildNo = 0;
	private static int pieceGateState = -1;
	private static int maskGateState = -1;


	/*
	Rules:
	1. Build 65 features are allowed on non-tablets, and on tablets only if the first install version >= 65
	2. Build 44 features are allowed only if the app is Tablet + First install version >= 44
	Both return false if the check fails with an exception.
	*/

	public static boolean allowsBuild65Features(Context context) {
		try {
			if (pieceGateState == -1) {
				if (FirstInstallGate.firstInstallBuildNo == 0) {
					SettingManager sm = SettingManager.getInstance(context);
					// Without a stored first-install build number, the current version code is
					// used, so a fresh install counts as new.
					FirstInstallGate.firstInstallBuildNo = sm.getInt("firstInstallBuildNo", AppUtility.getVersionCode(context));
				}
				if (!AppUtility.isTablet(context)) {
					pieceGateState = 1;
				} else {
					if (FirstInstallGate.firstInstallBuildNo < 65) {
						pieceGateState = 0;
					} else {
						pieceGateState = 1;
					}
				}
			}
			// The answer is cached in pieceGateState on first call, so tablet status and the
			// setting are read only once.
			if (pieceGateState == 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			AppUtility.logException(e);
		}
		return false;
	}

	public static boolean allowsBuild44Features(Context context) {
		try {
			if (FirstInstallGate.maskGateState == -1) {
				// This is set to 0 before the checks, so any early false result is cached for the
				// rest of the process.
				FirstInstallGate.maskGateState = 0;
				if (FirstInstallGate.firstInstallBuildNo == 0) {
					SettingManager sm = SettingManager.getInstance(context);
					FirstInstallGate.firstInstallBuildNo = sm.getInt("firstInstallBuildNo", AppUtility.getVersionCode(context));
				}
				if (FirstInstallGate.firstInstallBuildNo < 44) {
					return false;
				}
				if (!AppUtility.isTablet(context)) {
					return false;
				}
				FirstInstallGate.maskGateState = 1;
			}
			if (FirstInstallGate.maskGateState == 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			AppUtility.logException(e);
		}
		return false;
	}
}
