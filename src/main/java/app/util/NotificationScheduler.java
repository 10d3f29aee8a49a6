/*
 * Decides whether to post a reward notification, and which one, from how long the caller reports
 * the app has been idle, and keeps the SettingManager bookkeeping that this decision reads.
 * scheduleLocalNotification checks the settings flag, the unopened count and the idle time, then
 * tries the booster, stage 1 and stage 2 notifications in that order. Each of these posts through
 * showNotification, which records the id, the time and the unopened count. resetNotificationState
 * clears that bookkeeping, stamps appLastUsageTime, stashes the last local notification's extras
 * for applyPendingExtras, and arms the look-up alarm through a broadcast PendingIntent shared with
 * the cancel and check paths. A separate path waits a given delay and then asks for the
 * notification permission on API 33+.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

import app.dialogs.ConfirmationDialog;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.NotificationLookUpAlarmReceiver;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/**
 * Holds only static members, so the two fields below are shared by every caller in the process.
 */
public abstract class NotificationScheduler {
    /**
     * Extras of the last local notification, set by restorePendingExtras and consumed once by
     * applyPendingExtras; null when nothing is waiting.
     */
    private static Intent pendingExtras;
    /**
     * Kept in a field so the dialog's own listener can read it back and dismiss it.
     */
    private static ConfirmationDialog permissionDialog;

    /**
     * Copies the stashed extras into the given intent and clears them. A second call adds nothing
     * until resetNotificationState stashes new extras, and with nothing stashed the intent is left
     * unchanged.
     */
    public static void applyPendingExtras(Intent intent) {
        if (pendingExtras != null) {
            intent.putExtras(pendingExtras);
            pendingExtras = null;
        }
    }

    /**
     * cancelAll removes every notification this app has posted, including ones posted elsewhere in
     * the app.
     */
    private static void cancelNotifications(Context context) {
        getNotificationManager(context).cancelAll();
    }

    /**
     * idleTimeMillis is the caller's idle time in milliseconds. Any exception is logged and
     * swallowed, so callers never see a failure.
     */
    public static void scheduleLocalNotification(Context context, long idleTimeMillis) {
        try {
            // Posted notifications are cleared before any decision is made, so they disappear even
            // when nothing replaces them.
            cancelNotifications(context);

            // lastNotificationId is passed on so that stage 1 and stage 2 do not post the same
            // stage twice in a row.
            int launchCounter = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            int lastNotificationId = SettingManager.getInstance(context).getInt("appLastNotificationId", 0);
            // Raised by each non-debug showNotification and zeroed by resetNotificationState.
            int unOpenedNotificationsCount = SettingManager.getInstance(context).getInt("unOpenedNotificationsCount", 0);
            // A millisecond timestamp; 0 when none was sent.
            long lastNotificationTime = SettingManager.getInstance(context).getLong("appLastNotificationTime", 0);

            // Posts only if notifications are allowed, no more than five are unopened and the idle
            // time is under 864000000 ms (ten days). A sixth unanswered notification makes the
            // count 6, which blocks further ones and cancels the look-up alarm in the else branch.
            if (SettingManager.getInstance(context).getBoolean("allowLocalNotifications", true)
                    && unOpenedNotificationsCount <= 5
                    && idleTimeMillis < 864000000L) {

                // With 900000 ms (15 minutes) of idle time or less, nothing is posted.
                if (idleTimeMillis > 900000L) {
                    long lastNotificationPreviews = new Date().getTime() - lastNotificationTime;
                    // A notification sent within the last 64800000 ms (18 hours) blocks a new one,
                    // and a zero stamp means none was sent. For example, one sent 10 hours ago
                    // gives 36000000, which blocks.
                    if (lastNotificationTime != 0 && lastNotificationPreviews <= 64800000L) {
                        // A negative gap means the stored stamp lies in the future, for example
                        // after the device clock was set back. The stamp is reset to now, so the
                        // 18-hour wait restarts from the present.
                        if (lastNotificationPreviews < 0) {
                            if (AppUtility.isDebugDevice()) {
                                // Debug notifications pass isDebugNotification as true, so
                                // showNotification skips the bookkeeping, though it still cancels
                                // all posted notifications.
                                showNotification(context, 345173, "reward_notification_channel", "bad notification timing",
                                        "contentText", true, true);
                            }
                            SettingManager.getInstance(context).putValue("appLastNotificationTime", String.valueOf(new Date().getTime()));
                        } else {
                            if (AppUtility.isDebugDevice()) {
                                showNotification(context, 345173, "reward_notification_channel", "had Recent notification",
                                        "contentText", true, true);
                            }
                        }
                    } else {
                        // Order matters: the first method that posts wins, and short-circuiting
                        // skips the rest. For example, 7.8 days idle is past the booster's 6-day
                        // limit, so stage 1 (5.5 to 8 days) posts unless it was the last one sent;
                        // only then is stage 2 (7.5 to 10 days) tried.
                        if (!tryBoosterNotification(context, idleTimeMillis, launchCounter, lastNotificationId)
                                && !tryStage1Notification(context, idleTimeMillis, launchCounter, lastNotificationId)) {
                            if (tryStage2Notification(context, idleTimeMillis, launchCounter, lastNotificationId)) {
                                // Once stage 2 has posted, the look-up alarm is stopped.
                                cancelLookUpAlarm(context);
                            } else if (AppUtility.isDebugDevice()) {
                                showNotification(context, 345173, "reward_notification_channel", "no notification could be set",
                                        "contentText", true, true);
                            }
                        }
                    }
                } else {
                    if (AppUtility.isDebugDevice()) {
                        showNotification(context, 345173, "reward_notification_channel", "App recently used",
                                "contentText", true, true);
                    }
                }
            } else {
                if (AppUtility.isDebugDevice()) {
                    showNotification(context, 345173, "reward_notification_channel", "App over inactive",
                            "contentText", true, true);
                }
                // Also reached when notifications are disabled, so a disabled setting stops the
                // look-up alarm as well.
                cancelLookUpAlarm(context);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * AlarmManager matches alarms by an equal PendingIntent: the same receiver and request code
     * 492810 that setLookUpAlarm used. Failures are logged only.
     */
    public static void cancelLookUpAlarm(Context context) {
        try {
            AlarmManager alarmManagerForDelicacySearch = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManagerForDelicacySearch.cancel(buildLookUpPendingIntent(context, false));

        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Delay is in ms on the elapsed-realtime clock, so wall-clock changes do not shift it, and the
     * WAKEUP type wakes the device. Cancelling first replaces any earlier alarm instead of adding
     * a second.
     */
    private static void setLookUpAlarm(Context context, long alarmDelay) {
        AlarmManager alarmManagerForDelicacySearch = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = buildLookUpPendingIntent(context, false);
        alarmManagerForDelicacySearch.cancel(alarmIntent);
        // On API 23+ setAndAllowWhileIdle lets the alarm fire during Doze; neither branch asks for
        // an exact time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManagerForDelicacySearch.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + alarmDelay, alarmIntent);
            AppUtility.logInfo("NotificationScheduler", "LookUpAlarm is setExactAndAllowWhileIdle -> alarmDelay:" + alarmDelay);
        } else {
            alarmManagerForDelicacySearch.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + alarmDelay, alarmIntent);
            AppUtility.logInfo("NotificationScheduler", "LookUpAlarm is setExact -> alarmDelay:" + alarmDelay);
        }
    }

    /**
     * Must run before resetNotificationState zeroes appLastNotificationId, or it would read 0.
     * Only the three local ids are stashed; any other id leaves pendingExtras as it was.
     */
    private static void restorePendingExtras(Context context) {
        try {
            int lastNotificationId = SettingManager.getInstance(context).getInt("appLastNotificationId", 0);
            if (lastNotificationId == 345173
                    || lastNotificationId == 436284
                    || lastNotificationId == 627495) {
                pendingExtras = buildNotificationIntent(context, lastNotificationId);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * forChecking selects FLAG_NO_CREATE, which returns null when no matching PendingIntent
     * exists; isLookUpAlarmSet relies on this. Otherwise FLAG_UPDATE_CURRENT creates the intent or
     * updates an existing one, and the fixed request code keeps every caller pointing at the same
     * alarm.
     */
    private static PendingIntent buildLookUpPendingIntent(Context context, boolean forChecking) {
        Intent alarmIntent = new Intent(context, NotificationLookUpAlarmReceiver.class);
        int flags = forChecking ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ requires each PendingIntent to declare its mutability.
            flags |= PendingIntent.FLAG_MUTABLE;
            return PendingIntent.getBroadcast(context, 492810, alarmIntent,
                    flags);
        } else {
            return PendingIntent.getBroadcast(context, 492810, alarmIntent,
                    flags);
        }
    }

    /**
     * Builds the launch intent for IntroLoadingActivity with reward extras chosen by id. Ids
     * 424417 and 238420 are tagged remote, and 424417 carries a message title and body instead of
     * coins. An unknown id yields the intent with no extras.
     */
    private static Intent buildNotificationIntent(Context context, int notificationId) {
        Intent mainIntent = new Intent(context, IntroLoadingActivity.class);

        switch (notificationId) {
            case 345173:
                mainIntent.putExtra("notificationSource", "local");
                mainIntent.putExtra("notificationId", notificationId);
                mainIntent.putExtra("rewardBooster", 1);
                mainIntent.putExtra("rewardCoins", 0);
                mainIntent.putExtra("rewardStars", 0);
                break;
            case 436284:
                mainIntent.putExtra("notificationSource", "local");
                mainIntent.putExtra("notificationId", notificationId);
                mainIntent.putExtra("rewardBooster", 0);
                mainIntent.putExtra("rewardCoins", 200);
                mainIntent.putExtra("rewardStars", 0);
                break;
            case 627495:
                mainIntent.putExtra("notificationSource", "local");
                mainIntent.putExtra("notificationId", notificationId);
                mainIntent.putExtra("rewardBooster", 1);
                mainIntent.putExtra("rewardCoins", 350);
                mainIntent.putExtra("rewardStars", 0);
                break;
            case 424417:
                mainIntent.putExtra("notificationSource", "remote");
                mainIntent.putExtra("notificationId", notificationId);
                mainIntent.putExtra("rewardBooster", 0);
                mainIntent.putExtra("userMsgTitle", "Message Title");
                mainIntent.putExtra("userMsgBody", "This is the body of our test message.");
                break;
            case 238420:
                mainIntent.putExtra("notificationSource", "remote");
                mainIntent.putExtra("notificationId", notificationId);
                mainIntent.putExtra("rewardBooster", 0);
                mainIntent.putExtra("rewardCoins", 10);
                mainIntent.putExtra("rewardStars", 10);
                break;
        }

        return mainIntent;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * All ids share request code 546451. Intent matching ignores extras, so FLAG_UPDATE_CURRENT
     * overwrites the shared PendingIntent's extras with those of the newest notification.
     */
    private static PendingIntent buildNotificationPendingIntent(Context context, int notificationId) {

        Intent mainIntent = buildNotificationIntent(context, notificationId);

        // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP with
        // CLEAR_TOP brings an existing IntroLoadingActivity forward and hands it the intent
        // instead of stacking a new copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 546451,
                    mainIntent, PendingIntent.FLAG_MUTABLE |
                            PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 546451,
                    mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Counts the alarm as set if it was stamped within the last 81000000 ms (22.5 hours) or if its
     * PendingIntent still exists. For example, a stamp 23 hours old with no PendingIntent gives
     * false. A zero or future stamp fails the first test.
     */
    private static boolean isLookUpAlarmSet(Context context) {
        long lastLookUpAlarmTime = SettingManager.getInstance(context).getLong("lastLookUpAlarmTime", 0);
        long lookUpPreviews = new Date().getTime() - lastLookUpAlarmTime;
        return (lastLookUpAlarmTime != 0 && lookUpPreviews >= 0 && !(lookUpPreviews > 81000000L))
                || buildLookUpPendingIntent(context, true) != null;
    }

    /**
     * Only the allowLocalNotifications flag is checked; alarmDelay is in milliseconds.
     */
    public static void scheduleLookUpAlarm(Context context, long alarmDelay) {
        try {
            if (SettingManager.getInstanceWithWrites(context, false)
                    .getBoolean("allowLocalNotifications", true)) {
                setLookUpAlarm(context, alarmDelay);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Does nothing when local notifications are disabled, which also leaves pendingExtras
     * untouched.
     */
    public static void resetNotificationState(Context context) {
        try {
            if (SettingManager.getInstance(context).getBoolean("allowLocalNotifications", true)) {
                // Runs before appLastNotificationId is zeroed below, because it reads that id.
                restorePendingExtras(context);

                cancelNotifications(context);

                SettingManager.getInstance(context).putValue("appLastNotificationId", "0");
                SettingManager.getInstance(context).putValue("appLastNotificationTime", "0");
                SettingManager.getInstance(context).putValue("unOpenedNotificationsCount", "0");
                SettingManager.getInstance(context).putValue("appLastUsageTime", String.valueOf(new Date().getTime()));
                // Skipping this when the alarm is already set keeps repeated calls from pushing it
                // back. Otherwise it stamps the time and arms the alarm 54000000 ms (15 hours)
                // out.
                if (!isLookUpAlarmSet(context)) {
                    SettingManager.getInstance(context).putValue("lastLookUpAlarmTime",
                            String.valueOf(new Date().getTime()));
                    setLookUpAlarm(context, 54000000L);
                    AppUtility.logInfo("NotificationScheduler", "LookUpAlarm is set");
                } else {
                    AppUtility.logInfo("NotificationScheduler", "LookUpAlarm is already set");
                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * On even launch counts, with no booster pending or active, marks a booster as pending if the
     * counter is exactly 2 or the last booster stamp is at least four rounded days old.
     */
    public static void updateRewardBoosterState(Context context) {
        try {
            int launchCounter = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            if (launchCounter == 2 || launchCounter % 2 == 0) {
                boolean hasActiveRewardBooster = SettingManager.getInstance(context).getBoolean("hasActiveRewardBooster", false);
                boolean hasPendingRewardBooster = SettingManager.getInstance(context).getBoolean("hasPendingRewardBooster", false);
                if (!hasPendingRewardBooster && !hasActiveRewardBooster) {
                    long today = new Date().getTime();
                    // A missing stamp defaults to now, which gives 0 days.
                    long lastBoosterNotificationTime = SettingManager.getInstance(context).getLong("lastBoosterNotificationTime", today);
                    long timeSince = today - lastBoosterNotificationTime;
                    int daysSince = 0;
                    if (timeSince > 0) {
                        // Rounds to the nearest day: 3.6 days (311040000 ms) becomes 4 and
                        // qualifies, while 3.4 days becomes 3.
                        daysSince = Math.round((float) timeSince / 86400000); // milliseconds in one day.
                    }

                    if (launchCounter == 2 || daysSince >= 4) {
                        SettingManager.getInstance(context).putValue("hasActiveRewardBooster", "false");
                        SettingManager.getInstance(context).putValue("hasPendingRewardBooster", "true");
                        // Stamping here also restarts the day count that tryBoosterNotification
                        // reads.
                        SettingManager.getInstance(context).putValue("lastBoosterNotificationTime", String.valueOf(today));
                    }

                }
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Registers reward_notification_channel on API 26+, where notifications need a channel.
     * Creating a channel that already exists is allowed and keeps the user's settings for it.
     */
    private static void createNotificationChannel2(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = context.getResources().getString(R.string.reward_notification_channel_name);
                String description = context.getResources().getString(R.string.reward_notification_channel_description);

                NotificationChannel channel = new NotificationChannel("reward_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(description);

                NotificationManager notificationManager = getNotificationManager(context);
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Considered only when idle time is under 518400000 ms (6 days). Returns true only if a
     * notification was posted.
     */
    private static boolean tryBoosterNotification(Context context, long idleTimeMillis, int launchCounter, int lastNotificationId) {
        boolean success = false;

        if (idleTimeMillis < 518400000L) {

            long today = new Date().getTime();
            // A missing stamp defaults to now, so timeSince is 0 and the same-day rule below
            // applies.
            long lastBoosterNotificationTime = SettingManager.getInstance(context).getLong("lastBoosterNotificationTime", today);
            long timeSince = today - lastBoosterNotificationTime;

            if (timeSince >= 0) {
                int daysSince = Math.round((float) timeSince / 86400000);

                Random random = new SecureRandom();
                // Draws 2 or 3 anew on each call.
                int sendNotificationInDays = random.nextInt(2) + 2;

                // Posts at four or more rounded days, when the rounded days equal the random draw,
                // or on the same day with at most 10 launches. For example, 2.4 days rounds to 2
                // and posts only if the draw was 2.
                if (daysSince >= 4 || daysSince == sendNotificationInDays || (daysSince == 0 && launchCounter <= 10)) {
                    boolean activeRewardBooster = SettingManager.getInstance(context).getBoolean("hasActiveRewardBooster", false);
                    // With an active booster nothing is posted, but the stamp is still refreshed,
                    // which restarts the day count.
                    if (!activeRewardBooster) {
                        SettingManager.getInstance(context).putValue("lastBoosterNotificationTime", String.valueOf(today));

                        String title = context.getResources().getString(R.string.booster_notification_title);
                        String contentText = context.getResources().getString(R.string.booster_notification_text);

                        title = "\uD83D\uDD25 " + title + " \uD83C\uDF89\uD83D\uDE80";
                        contentText = "\uD83D\uDC49 " + contentText + " \uD83C\uDF89\uD83D\uDE80\uD83D\uDC4D";

                        SettingManager.getInstance(context).putValue("hasPendingRewardBooster", "true");
                        // playSound is daysSince > 0, so a same-day booster notification posts
                        // without the vibration defaults.
                        showNotification(context, 345173, "reward_notification_channel", title,
                                contentText, daysSince > 0, false);
                        success = true;
                    } else {
                        SettingManager.getInstance(context).putValue("lastBoosterNotificationTime", String.valueOf(today));
                    }
                } else if (timeSince == 0 && launchCounter > 10) {
                    // On the same day with more than 10 launches, only the stamp is written.
                    SettingManager.getInstance(context).putValue("lastBoosterNotificationTime", String.valueOf(today));
                }
            } else {
                // A negative gap means the stamp lies in the future, so it is reset to now.
                SettingManager.getInstance(context).putValue("lastBoosterNotificationTime", String.valueOf(today));
            }
        }

        return success;
    }

    /**
     * Every call first clears all posted notifications, so at most one from this app stays
     * visible; autoCancel removes it when tapped. Exceptions are logged only.
     */
    private static void showNotification(Context context, int notificationId, String notificationChannelID, String title,
                                         String contentText, boolean playSound, boolean isDebugNotification) {

        try {
            cancelNotifications(context);

            PendingIntent pendingIntent = buildNotificationPendingIntent(context, notificationId);

            // The channel must exist before notify on API 26+.
            createNotificationChannel2(context);
            NotificationCompat.Builder notificationBuilder;
            // Only this branch sets default priority and the default vibration; the other builder
            // sets neither.
            if (playSound) {
                int vibrateFlag = Notification.DEFAULT_VIBRATE;
                notificationBuilder = new NotificationCompat.Builder(context, notificationChannelID)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt)
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setDefaults(vibrateFlag)
                        .setColor(ContextCompat.getColor(context, R.color.notification_color));
            } else {
                notificationBuilder = new NotificationCompat.Builder(context, notificationChannelID)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt)
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(context, R.color.notification_color));
            }

            // Debug notifications count neither toward the five-unopened limit nor toward the
            // 18-hour wait.
            if (!isDebugNotification) {
                int unOpenedNotificationsCount = SettingManager.getInstance(context).getInt("unOpenedNotificationsCount", 0);
                SettingManager.getInstance(context).putValue("appLastNotificationId", String.valueOf(notificationId));
                SettingManager.getInstance(context).putValue("appLastNotificationTime", String.valueOf(new Date().getTime()));
                SettingManager.getInstance(context).putValue("unOpenedNotificationsCount", String.valueOf(unOpenedNotificationsCount + 1));
            }

            NotificationManager notificationManager = getNotificationManager(context);
            // Posting with an id already in use replaces that notification.
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Builds and shows the notification permission prompt. Its listener acts only while the
     * permissionDialog field is non-null.
     */
    private static void showNotificationPermissionDialog(final Activity activity, final int launchesCount) {
        permissionDialog = new ConfirmationDialog(activity, true, new ConfirmationDialog.ResponseListener() {
            @Override
            public void onResponse(String id) {
                if (permissionDialog != null) {
                    // Only a "Positive" answer, in any letter case, requests POST_NOTIFICATIONS
                    // with request code 456743 and marks the permission as requested.
                    if (id.equalsIgnoreCase("Positive")) {
                        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 456743);
                        PermissionHelper.markPermissionRequested(activity, Manifest.permission.POST_NOTIFICATIONS);
                        SettingManager.getInstance(activity).putValue("receiveNotificationsHintCounter", "100");
                    }
                    // Every answer stores launchesCount + 1, so the third answer reaches 3 and the
                    // hint stops.
                    SettingManager.getInstance(activity).putValue("receiveNotificationsHintCounter", String.valueOf(launchesCount + 1));
                    permissionDialog.dismiss();
                }
            }

            @Override
            public void onDismissed() {

            }
        });
        permissionDialog.setContent(R.string.reward_notifications, R.drawable.ic_info_outline_white_48dp,R.string.would_you_like_to_receive_notifications, R.string.yes_please, R.drawable.ic_check_gold_48dp, R.string.no_thanks, R.drawable.ic_close_white_48dp, -1,-1);
        permissionDialog.show();
    }

    /**
     * Acts on API 33+, where POST_NOTIFICATIONS is a runtime permission. Here alarmDelay is how
     * many ms to wait before showing the dialog.
     */
    public static void showNotificationPermissionHintIfNeeded(final Activity activity, final long alarmDelay) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                final int launchesCount = SettingManager.getInstance(activity).getInt("receiveNotificationsHintCounter", 0);
                // The hint is shown at most while the counter is below 3.
                if (launchesCount < 3) {
                    if (PermissionHelper.needsPermissionRequest(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                        AppUtility.logInfo("NotificationScheduler", "showNotificationPermissionDialogIfNeeded -> " + alarmDelay);
                        // The main looper makes the dialog appear on the UI thread.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showNotificationPermissionDialog(activity, launchesCount);
                            }
                        }, alarmDelay);
                    } else {
                        // A counter of 100 makes the check above fail on every later call.
                        SettingManager.getInstance(activity).putValue("receiveNotificationsHintCounter", "100");
                    }
                }

            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    /**
     * Window is strictly between 475200000 and 691200000 ms (5.5 to 8 days), and the notification
     * is skipped if stage 1 was the last one sent. The 200 put into the text matches rewardCoins
     * for id 436284.
     */
    private static boolean tryStage1Notification(Context context, long idleTimeMillis, int launchCounter, int lastNotificationId) {
        boolean success = false;

        if (idleTimeMillis > 475200000L
                && idleTimeMillis < 691200000L) {

            if (lastNotificationId != 436284) {
                String title = context.getResources().getString(R.string.stage1_notification_title);
                String contentText = context.getResources().getString(R.string.stage1_notification_text);

                contentText = contentText.replace("XX", String.valueOf(200));
                title = "\uD83D\uDD25 " + title + " \uD83C\uDF89\uD83C\uDF81";
                contentText = "\uD83D\uDC49 " + contentText + " \uD83C\uDF89\uD83C\uDF81\uD83D\uDC4D";

                showNotification(context, 436284, "reward_notification_channel", title,
                        contentText, true, false);

                success = true;
            }
        }

        return success;
    }

    /**
     * Window is strictly between 648000000 and 864000000 ms (7.5 to 10 days), and nothing is
     * posted while a booster is active. If stage 2 was the last one sent, it cancels the look-up
     * alarm and returns false.
     */
    private static boolean tryStage2Notification(Context context, long idleTimeMillis, int launchCounter, int lastNotificationId) {
        boolean success = false;

        if (idleTimeMillis > 648000000L
                && idleTimeMillis < 864000000L) {

            if (lastNotificationId != 627495) {
                boolean activeRewardBooster = SettingManager.getInstance(context).getBoolean("hasActiveRewardBooster", false);
                if (!activeRewardBooster) {
                    String title = context.getResources().getString(R.string.stage2_notification_title);
                    String contentText = context.getResources().getString(R.string.stage2_notification_text);

                    // The 350 put into the text matches rewardCoins for id 627495.
                    contentText = contentText.replace("XX", String.valueOf(350));
                    title = "\uD83D\uDC51 " + title + " \uD83C\uDF89\uD83D\uDE80\uD83C\uDF81";
                    contentText = "\uD83D\uDC49 " + contentText + " \uD83C\uDF89\uD83D\uDE80\uD83C\uDF81\uD83D\uDC4D";

                    // Marked as pending before posting, which matches rewardBooster 1 in this id's
                    // extras.
                    SettingManager.getInstance(context).putValue("hasPendingRewardBooster", "true");
                    showNotification(context, 627495, "reward_notification_channel", title,
                            contentText, true, false);

                    success = true;
                }
            } else {
                cancelLookUpAlarm(context);
            }
        }

        return success;
    }

}
