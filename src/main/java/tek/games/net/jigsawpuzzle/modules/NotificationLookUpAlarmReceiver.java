/*
 * Runs when the look-up alarm fires. It records the firing time and re-arms the alarm with a
 * 15-hour interval. If a last-use time is stored, it passes the time since then to
 * NotificationScheduler to schedule a local notification.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import app.util.AppUtility;
import app.util.NotificationScheduler;
import app.util.SettingManager;

public class NotificationLookUpAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && context != null) {
            try {
                // Reads go through this instance, which is flushed at the end with scheduleFlush;
                // the two writes go through getInstance instead.
                SettingManager userPrefs = SettingManager.getInstanceWithWrites(context, false);
                SettingManager.getInstance(context).putValue("lastLookUpAlarmTime", String.valueOf(new Date().getTime()));
                final long nextInterval = AlarmManager.INTERVAL_HOUR * 15; //---- 15 hours -----//
                NotificationScheduler.scheduleLookUpAlarm(context, nextInterval);
                long lastAppUsageTime = userPrefs.getLong("appLastUsageTime", 0);
                if (lastAppUsageTime > 0) {
                    // For example, a last use 3,600,000 ms before now gives timeAway 3,600,000. A
                    // zero or negative gap means the stored time is not in the past, so it is
                    // reset to now and nothing is scheduled.
                    long timeAway = new Date().getTime() - lastAppUsageTime;
                    if (timeAway > 0) {
                        NotificationScheduler.scheduleLocalNotification(context, timeAway);
                    } else {
                        SettingManager settingManager = SettingManager.getInstance(context);
                        settingManager.putValue("appLastUsageTime", String.valueOf(new Date().getTime()));
                    }
                }
                userPrefs.scheduleFlush();
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
    }
}
