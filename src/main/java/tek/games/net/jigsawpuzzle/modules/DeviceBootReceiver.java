/*
 * Re-arms the app's look-up alarm after the device restarts, because alarms set through
 * AlarmManager are cleared on reboot. The action is matched by substring, so both BOOT_COMPLETED
 * and the QUICKBOOT_POWERON variant pass. It passes a four-hour interval and flushes settings only
 * if SettingManager has already been created.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtility;
import app.util.NotificationScheduler;
import app.util.SettingManager;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null && context != null) {
                if (intent.getAction().indexOf("BOOT_COMPLETED") > -1 || intent.getAction().indexOf("QUICKBOOT_POWERON") > -1) {
                    final long interval = AlarmManager.INTERVAL_HOUR * 4;
                    NotificationScheduler.scheduleLookUpAlarm(context, interval);
                    if (SettingManager.isInitialized()) {
                        SettingManager settingManager = SettingManager.getInstance(context);
                        settingManager.scheduleFlush();
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged here so they are not thrown out of onReceive during boot.
            AppUtility.logException(e);
        }
    }
}
