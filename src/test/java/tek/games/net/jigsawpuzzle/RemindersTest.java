/*
 * Checks the reminder path under Robolectric: a boot broadcast arms an elapsed-realtime alarm for
 * NotificationLookUpAlarmReceiver, the alarm firing posts a reward notification and arms itself
 * again, and tapping that notification opens IntroLoadingActivity, which hands the reward on to
 * the puzzle list. Another test calls NotificationScheduler directly with different times away to
 * see which notification, if any, is posted and when the alarm stops. A last test checks that a
 * new messaging token is saved. Every test starts and ends with AppHost.freshProcess, so
 * SettingManager and NotificationScheduler's pending extras don't carry over between tests.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.util.NotificationScheduler;
import app.util.SettingManager;

import tek.games.net.jigsawpuzzle.modules.CustomFirebaseMessagingService;
import tek.games.net.jigsawpuzzle.modules.NotificationLookUpAlarmReceiver;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

/** Reminders: the boot receiver, the look-up alarm, local reward notifications, the FCM token. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * In milliseconds, the unit used by both SystemClock.elapsedRealtime and
     * System.currentTimeMillis below.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private Application app;
    private SettingManager settings;

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // Taken after freshProcess has cleared the singleton, so this is a new SettingManager for
        // this test's application.
        settings = SettingManager.getInstance(app);
    }

    @After
    public void leaveNoState() throws Exception {
        AppHost.freshProcess();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The id of the one notification showing, or 0. */
    private int shownNotification() {
        // Asserts that at most one notification is active, so a second one posted by mistake fails
        // the test instead of being ignored.
        StatusBarNotification[] shown = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        assertTrue(shown.length <= 1);
        return shown.length == 0 ? 0 : shown[0].getId();
    }

    @Test
    public void afterABootTheAlarmPostsARewardNotificationThatOpensTheAppWithItsReward() throws Exception {
        settings.putValue("firstTemplatedTutorialSeen", "true");
        // Last use is set 6.5 days back, the same gap that the scheduler test expects to pay the
        // 200-coin notification.
        settings.putValue("appLastUsageTime", String.valueOf(System.currentTimeMillis() - 6 * DAY - 12 * HOUR));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.run(100);
        ShadowAlarmManager.ScheduledAlarm boot = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, boot.getType());
        // Four hours after boot, allowing one second because the clock moves while the looper
        // runs.
        assertEquals(SystemClock.elapsedRealtime() + 4 * HOUR, boot.getTriggerAtMs(), 1000);
        assertEquals(NotificationLookUpAlarmReceiver.class.getName(),
                shadowOf(boot.operation).getSavedIntent().getComponent().getClassName());

        // the alarm goes off: a 200-coin notification, and the alarm is set again 15 hours out
        boot.operation.send();
        AppHost.run(100);
        // The id the tests expect for the 200-coin notification.
        assertEquals(436284, shownNotification());
        assertEquals(SystemClock.elapsedRealtime() + 15 * HOUR, alarms().getNextScheduledAlarm().getTriggerAtMs(), 1000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent; its saved intent shows which screen the tap opens.
        PendingIntent tap = manager.getActiveNotifications()[0].getNotification().contentIntent;
        Intent opened = shadowOf(tap).getSavedIntent();
        assertEquals(IntroLoadingActivity.class.getName(), opened.getComponent().getClassName());

        // the tap opens the launcher, which hands the reward on to the puzzle list
        StartSupport.launch(opened);
        AppHost.run(200);
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(PuzzleListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(200, list.getIntExtra("rewardCoins", 0));
        assertEquals(436284, list.getIntExtra("notificationId", 0));
        // The default of -1 makes a missing key fail, so the count has to be stored as 0.
        assertEquals(0, settings.getInt("unOpenedNotificationsCount", -1));

        // the icon tapped later in the same process hands no reward on
        StartSupport.launch(new Intent(Intent.ACTION_MAIN));
        AppHost.run(200);
        // The reward extras are handed on once, so a later plain launch in the same process
        // reaches the list with no coins.
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("rewardCoins", 0));
    }

    @Test
    public void aBootDoesNotArmTheAlarmWhenLocalNotificationsAreOff() {
        // Settings hold strings, so the switch is turned off with the text "false".
        settings.putValue("allowLocalNotifications", "false");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.run(100);
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void theNotificationDependsOnTheTimeAwayAndComesAtMostOnceIn18Hours() {
        // Captured once, so every stored time below is measured from the same moment.
        long now = System.currentTimeMillis();
        // a booster was offered a day ago: none is due
        settings.putValue("lastBoosterNotificationTime", String.valueOf(now - DAY));

        // The second argument is the time since the app was last used: here 10 minutes, too soon
        // for any notification.
        NotificationScheduler.scheduleLocalNotification(app, 10 * 60000L);
        assertEquals("used 10 minutes ago", 0, shownNotification());

        NotificationScheduler.scheduleLocalNotification(app, 6 * DAY + 12 * HOUR);
        assertEquals("away 6.5 days: 200 coins", 436284, shownNotification());

        // The 200-coin notification posted just above is less than 18 hours old, so nothing is
        // posted.
        NotificationScheduler.scheduleLocalNotification(app, 7 * DAY + 20 * HOUR);
        assertEquals("a notification came less than 18 hours ago", 0, shownNotification());

        // Moves the last notification 19 hours back, past the 18-hour gap, and arms the alarm
        // again so the next assertion can see it cleared.
        settings.putValue("appLastNotificationTime", String.valueOf(now - 19 * HOUR));
        NotificationScheduler.scheduleLookUpAlarm(app, HOUR);
        NotificationScheduler.scheduleLocalNotification(app, 7 * DAY + 20 * HOUR);
        assertEquals("away 7.8 days after the 200 coins: 350 coins and a booster", 627495, shownNotification());
        assertTrue(settings.getBoolean("hasPendingRewardBooster", false));
        assertNull("the last step stops the alarm", alarms().getNextScheduledAlarm());

        // Armed again, because the previous step cleared it; more than 10 days away posts nothing
        // and clears the alarm.
        NotificationScheduler.scheduleLookUpAlarm(app, HOUR);
        NotificationScheduler.scheduleLocalNotification(app, 11 * DAY);
        assertEquals("away over 10 days", 0, shownNotification());
        assertNull("the app stops waking itself", alarms().getNextScheduledAlarm());

        // Resets to a booster offered now, no earlier notification and no pending booster; two
        // hours away then posts the booster notification the assertion expects.
        settings.putValue("lastBoosterNotificationTime", String.valueOf(now));
        settings.putValue("appLastNotificationTime", "0");
        settings.putValue("hasPendingRewardBooster", "false");
        NotificationScheduler.scheduleLocalNotification(app, 2 * HOUR);
        assertEquals("early launches get a booster the same day", 345173, shownNotification());
    }

    @Test
    public void aNewMessagingTokenIsStored() {
        // Creates the messaging service and calls onNewToken directly, as a token refresh would.
        Robolectric.setupService(CustomFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", settings.getString("FCMInstanceID", ""));
    }
}
