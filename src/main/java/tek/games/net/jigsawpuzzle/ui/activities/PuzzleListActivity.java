/*
 * Runs the main puzzle list screen. Startup is a timed chain: onCreate waits 300 ms, then starts
 * loading. A background thread builds the adapter from PuzzleListDatabase sections. After the
 * RecyclerView's first layout, the async dialogs are created and consent is requested. Startup
 * prompts are then retried until every dialog exists. List taps arrive through PuzzleItemListener
 * callbacks and are routed to pack, section, crop, purchase or play flows. Database change
 * callbacks are posted to the main Handler before they notify the adapter. Reward, booster, hint
 * and prompt state lives in SettingManager keys that several methods read and write.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdManager;
import ads.ConsentManager2;

import app.base.GameActivityBase;
import app.data.CompletedPuzzle;
import app.data.PuzzleCategory;
import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.dialogs.CoinPurchaseDialog;
import app.dialogs.ConfirmationDialog;
import app.dialogs.NotificationConfirmationDialog;
import app.dialogs.PuzzleDialogHost;
import app.dialogs.SortSelectionDialog;
import com.bumptech.glide.Glide;
import app.puzzle.list.PromoViewHolder;
import app.puzzle.list.PuzzleItemListener;
import app.puzzle.list.PuzzleListAdapter2;
import app.puzzle.list.PuzzleViewHolder;
import app.puzzle.list.SortOrder;
import app.util.AppUtility;
import app.util.DeepLinkData;
import app.util.IntCounterStore;
import app.util.NotificationScheduler;
import app.util.PermissionHelper;
import app.util.PuzzleConfig;
import app.util.SettingManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

/**
 * Acts as the adapter's item listener (it is passed to PuzzleListAdapter2 in buildListData), the
 * database change listener and AdManager's pending reward listener. The last two are registered in
 * onListReady and the database listener is removed again in onDestroy.
 */
public class PuzzleListActivity extends GameActivityBase implements PuzzleItemListener, PuzzleListDatabase.DataChangedListener, AdManager.PendingRewardListener {

    /**
     * Created during construction on the main thread, so every runnable posted here runs on the UI
     * thread, including those posted from the background threads in buildListData and
     * showSortDialog. onDestroy removes all pending callbacks at once.
     */
    final Handler handler = new Handler();
    RecyclerView recyclerView;
    /**
     * Wall-clock milliseconds of the most recent scroll state change, written by the scroll
     * listener. refreshVisibleHints compares against it so promo rows update only after a full
     * quiet second.
     */
    long lastScrollTime = 0;
    /**
     * Filled in later by PuzzleDialogHost's OpenCallback, not by the show call itself, so it is
     * null for a while after startup. Every use null-checks it.
     */
    private PuzzleDialogHost navigationHelper;
    /**
     * Created on demand in onDeleteTapped and set back to null when it answers or is dismissed.
     */
    private ConfirmationDialog deletePuzzleDialog;
    /**
     * This field and the dialog fields below it are assigned from creation callbacks started in
     * setupDialogs. Any of them may still be null shortly after startup, which is why
     * areDialogsInflated and isAnyDialogShowing treat null as not ready or not showing.
     */
    private ConfirmationDialog periodicRateDialog;
    private ConfirmationDialog periodicShareDialog;
    private ConfirmationDialog dailyRewardDialog;
    private CoinPurchaseDialog purchaseDialog;
    /**
     * Item last passed to showPurchaseDialog. The purchase dialog's onConfirmed handler acts on
     * this field rather than on the item it receives.
     */
    private StoreItem purchaseItem;
    private NotificationConfirmationDialog notificationDialog;
    private ConfirmationDialog iosAnnouncementDialog;
    private ConfirmationDialog reconsentDialog;
    private SortSelectionDialog sortDialog;
    private PuzzleListAdapter2 adapter;
    private IntCounterStore dataManager;
    private AdManager adManager;
    private PuzzleListDatabase puzzleManager;
    private CustomLinearLayoutManager layoutManager;
    /**
     * Re-entry guard for requestRewardVideo. It is cleared when coins are awarded, when a video is
     * closed without being watched, and whenever showReturningRewardDialog rebuilds the reward
     * dialog.
     */
    private boolean rewardVideoInProgress = false;

    /**
     * Refills piece-location hints to 4 when fewer than 4 remain and at least 12 hours (43200000
     * ms) have passed on the elapsed-realtime clock since the last refill. Example: 2 hints, a
     * last top-up at 1000000 and a current clock of 50000000 give a delta of 49000000 ms. That is
     * over the limit, so the stock is set to 4 and the current clock is stored. Both values are
     * saved as strings through SettingManager.
     */
    private void topUpPieceLocationHints() {
        try {
            int availablePieceLocHints = SettingManager.getInstance(this).getInt("availablePieceLocationHints", 0);
            long lastPieceLocHintsTopUpTime = SettingManager.getInstance(this).getLong("lastPieceLocHintsTopUpTime", 0);

            if (availablePieceLocHints < 4) {
                long crateDeltaTime = SystemClock.elapsedRealtime() - lastPieceLocHintsTopUpTime;
                // elapsedRealtime restarts at boot, so a time stored before a reboot can be ahead
                // of the current clock, giving a non-positive delta. Time since boot is then used
                // instead, so the refill happens only if the device has been up for 12 hours.
                if (crateDeltaTime <= 0) {
                    crateDeltaTime = SystemClock.elapsedRealtime();
                }

                if (crateDeltaTime >= 43200000L) {
                    SettingManager.getInstance(this).putValue("availablePieceLocationHints", String.valueOf(4));
                    SettingManager.getInstance(this).putValue("lastPieceLocHintsTopUpTime", String.valueOf(SystemClock.elapsedRealtime()));
                }
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Runs the in-app review flow only when allowInAppReview is true and inAppReviewCounter is
     * still 0. The result goes to callback. It reports true once a launched review flow completes.
     * It reports false when the setting blocks the flow, when a step returns null, when the
     * request task fails, or when an exception is caught. The completion listener ignores its
     * task, so true means only that the flow finished, not that a review was written.
     */
    private void requestInAppReview(final ValueCallback callback) {
        try {
            int inAppReviewCounter = SettingManager.getInstance(this).getInt("inAppReviewCounter", 0);
            if (SettingManager.getInstance(this).getBoolean("allowInAppReview", false) && inAppReviewCounter == 0) {
                final ReviewManager manager = ReviewManagerFactory.create(this);
                if (manager != null) {
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    if (request != null) {
                        // The request completes asynchronously on a Task listener, so the caller
                        // receives no value until that listener runs.
                        request.addOnCompleteListener(
                                new OnCompleteListener<ReviewInfo>() {
                                    public void onComplete(Task<ReviewInfo> task) {
                                        try {
                                            if (task != null) {
                                                if (task.isSuccessful()) {
                                                    ReviewInfo reviewInfo = task.getResult();
                                                    AppUtility.logInfo("PuzzleListActivity", "ReviewManager request isSuccessful: true");
                                                    if (reviewInfo != null) {
                                                        // launchReviewFlow takes the enclosing activity
                                                        // rather than an application context, because it
                                                        // needs a live Activity to present the flow.
                                                        Task<Void> flow = manager.launchReviewFlow(PuzzleListActivity.this, reviewInfo);
                                                        if (flow != null) {
                                                            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(Task<Void> task) {
                                                                    if (callback != null) {
                                                                        callback.onValue(true);
                                                                    }
                                                                    AppUtility.logInfo("PuzzleListActivity", "ReviewManager ReviewFlow onComplete");
                                                                }
                                                            });
                                                        } else {
                                                            if (callback != null) {
                                                                callback.onValue(false);
                                                            }
                                                        }
                                                    } else {
                                                        if (callback != null) {
                                                            callback.onValue(false);
                                                        }
                                                    }
                                                } else {
                                                    if (callback != null) {
                                                        callback.onValue(false);
                                                    }
                                                    AppUtility.logInfo("PuzzleListActivity", "ReviewManager request isSuccessful: false");
                                                }
                                            } else {
                                                if (callback != null) {
                                                    callback.onValue(false);
                                                }
                                            }
                                        } catch (Exception exp) {
                                            if (callback != null) {
                                                callback.onValue(false);
                                            }
                                            AppUtility.logException(exp);
                                        }
                                    }
                                }
                        );
                    } else {
                        if (callback != null) {
                            callback.onValue(false);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onValue(false);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onValue(false);
                }
            }
        } catch (Exception exp) {
            if (callback != null) {
                callback.onValue(false);
            }
            AppUtility.logException(exp);
        }
    }

    /**
     * Wraps eventType in a bundle under the key action and logs it under eventName using the
     * application context.
     */
    private void logEvent(String eventName, String eventType) {
        Bundle bundle = new Bundle();
        bundle.putString("action", eventType);
        AppUtility.logAnalyticsEvent(getApplicationContext(), eventName, bundle);
    }

    /**
     * True only once all eight dialogs created asynchronously in setupDialogs have been handed
     * back. deletePuzzleDialog and sortDialog are left out because they are built on demand.
     * tryShowStartupDialogs polls this before it shows anything.
     */
    private boolean areDialogsInflated() {
        boolean allAsyncDialogsFinishedInflating =
                navigationHelper != null &&
                        periodicRateDialog != null &&
                        periodicShareDialog != null &&
                        dailyRewardDialog != null &&
                        purchaseDialog != null &&
                        notificationDialog != null &&
                        iosAnnouncementDialog != null &&
                        reconsentDialog != null;
        return allAsyncDialogsFinishedInflating;
    }

    /**
     * Persists the allow toggle from a notification dialog as the allowLocalNotifications string.
     * A refusal is recorded as an analytics user property and an own_notification_refused event.
     * An acceptance asks NotificationScheduler to show its permission hint after 1500 ms if
     * needed.
     */
    private void setLocalNotificationsAllowed(boolean allow) {
        SettingManager.getInstance(this).putValue("allowLocalNotifications", String.valueOf(allow));

        if(!allow) {
            AppUtility.setAnalyticsProperty(this, "allow_rewardNotification", String.valueOf(allow));

            Bundle bundle = new Bundle();
            bundle.putBoolean("allowNotifications", allow);
            AppUtility.logAnalyticsEvent(this, "own_notification_refused", bundle);
        }
        else {
            NotificationScheduler.showNotificationPermissionHintIfNeeded(this, 1500L);
        }
    }
    /**
     * One second later, once scrolling has settled, updates every visible promo row with its position.
     */
    private void refreshVisibleHints() {
        // Each idle scroll stop posts its own delayed runnable. Any runnable that finds a scroll
        // change within its second does nothing, so after a burst of scrolling usually only the
        // last runnable acts.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        long currentTime = new Date().getTime();
                        if (currentTime - lastScrollTime >= 1000) {
                            if (layoutManager != null && recyclerView != null && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                int first = layoutManager.findFirstVisibleItemPosition();
                                int last = layoutManager.findLastVisibleItemPosition();
                                // Walks the visible adapter positions and stops the loop as soon
                                // as scrolling restarts. Rows that are not promo rows are skipped.
                                for (int index = first; index <= last; index++) {
                                    if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                                        if (viewHolder instanceof PromoViewHolder) {
                                            // items visible on screen
                                            PromoViewHolder promoHolder = (PromoViewHolder) viewHolder;
                                            promoHolder.selectVisibleItem(index);
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception exp) {
                        AppUtility.logException(exp);
                    }
                }
            }, 1000L);
        }
    }

    /**
     * ORs the showing state of every dialog field, treating a null dialog as not showing.
     * sortDialog is not consulted. Startup prompts, booster offers and the returning reward popup
     * use this so they do not appear on top of another dialog.
     */
    private boolean isAnyDialogShowing() {
        boolean dialogIsShowing = false;

        dialogIsShowing = navigationHelper != null && navigationHelper.isDialogShowing();
        dialogIsShowing = dialogIsShowing || (deletePuzzleDialog != null && deletePuzzleDialog.isShowing());
        dialogIsShowing = dialogIsShowing || (periodicRateDialog != null && periodicRateDialog.isShowing());
        dialogIsShowing = dialogIsShowing || (periodicShareDialog != null && periodicShareDialog.isShowing());
        dialogIsShowing = dialogIsShowing || (dailyRewardDialog != null && dailyRewardDialog.isShowing());
        dialogIsShowing = dialogIsShowing || (purchaseDialog != null && purchaseDialog.isShowing());
        dialogIsShowing = dialogIsShowing || (notificationDialog != null && notificationDialog.isShowing());
        dialogIsShowing = dialogIsShowing || (iosAnnouncementDialog != null && iosAnnouncementDialog.isShowing());
        dialogIsShowing = dialogIsShowing || (reconsentDialog != null && reconsentDialog.isShowing());

        return dialogIsShowing;
    }

    /**
     * Rewards coins for watching a reward video
     */
    private void awardCoinsForRewardVideo(int cloudCoins, int bonusCoins, int gameCoins, boolean startingBonus) {
        // Closes the daily reward dialog and queues the grant through grantCoinsWithDelay with a
        // 150 ms delay, marked as user initiated and with the notification hint on. It then logs
        // an in_app_billing event and the rewarded video stats, and clears rewardVideoInProgress
        // so another video can be requested. Callers pass startingBonus false on the error and
        // not-ready paths of requestRewardVideo.
        try {
            AppUtility.logDebug("PuzzleListActivity", "awardCoinsForWatchingRewardVideo");

            if (dailyRewardDialog != null) {
                dailyRewardDialog.dismiss();
            }

            grantCoinsWithDelay(cloudCoins, bonusCoins, gameCoins, startingBonus, 150, true, true);

            Bundle bundle = new Bundle();
            bundle.putString("purchase_item_price", String.valueOf(cloudCoins));
            bundle.putString("purchase_item_id", "dailyRewardVideo");
            bundle.putString("action", "on_reward_Video_watched");
            // hasError is the inverse of startingBonus. It is true exactly when a caller reported
            // a failed or unavailable video.
            bundle.putBoolean("hasError", startingBonus == false);
            AppUtility.logAnalyticsEvent(getApplicationContext(), "in_app_billing", bundle);

            if (startingBonus == false) {
                logEvent("rewarded_video_stats", "dailyRVideo_watched_has_error");
            } else {
                logEvent("rewarded_video_stats", "dailyRVideo_watched");
            }

            rewardVideoInProgress = false;
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Runs on the background thread started by startLoadingData. It loads the sections, derives
     * width and height for the current orientation, picks the stored sort order and builds the
     * adapter. Attaching the adapter to the RecyclerView is posted 50 ms later to the main
     * handler, because views must be touched on the UI thread.
     */
    private void buildListData(final Bundle savedInstanceState) {
        dataManager = IntCounterStore.getInstance(this);

        puzzleManager = PuzzleListDatabase.initInstance(this);
        ArrayList<StoreItem> items = puzzleManager.getSections(true);

        boolean isLandscape = false;
        int[] screenSize = AppUtility.getScreenDimensionsRaw(this);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }
        // The two entries from getScreenDimensionsRaw swap roles with orientation. In landscape,
        // entry 0 is passed as the width. In portrait, entry 1 is passed as the width and entry 0
        // as the height.
        int screenWidth = isLandscape ? screenSize[0] : screenSize[1];
        int screenHeight = isLandscape ? screenSize[1] : screenSize[0];

        // sortItemsByCompletedLast defaults to true, so without a stored preference completed
        // puzzles sort last.
        SortOrder sortOrder = SettingManager.getInstance(this).getBoolean("sortItemsByCompletedLast", true) ?
                SortOrder.DEFAULT_COMPLETED_LAST :
                SortOrder.DEFAULT;
        adapter = new PuzzleListAdapter2(items, sortOrder, screenWidth, screenHeight, this, this);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupRecyclerView(savedInstanceState);
            }
        }, 50);

        logEvent("PuzzleListActivity", "buildData");
    }

    /**
     * Starts creating each reusable dialog. Every factory reports the built instance through a
     * callback that stores it in a field. That is why other methods null-check these fields and
     * why tryShowStartupDialogs retries until areDialogsInflated is true. Response listeners
     * compare the button name case-insensitively against Positive, Negative and Neutral.
     */
    private void setupDialogs() {
        PuzzleDialogHost.show(this, new PuzzleDialogHost.ActionListener() {
            public void onDismiss() {
            }

            public void onIntent(Intent intent) {
                AppUtility.logInfo("PuzzleListActivity", "onConfigurationSelected");
                // An intent flagged showInterstitial is routed to TransientInterstitialActivity
                // after 150 ms. Any other intent goes to the play activity class returned by
                // AppUtility after 300 ms. Either way startActivityDelayed then finishes this
                // activity.
                if (intent.getBooleanExtra("showInterstitial", false)) {
                    intent.setClass(PuzzleListActivity.this, TransientInterstitialActivity.class);
                    PuzzleListActivity.this.startActivityDelayed(intent, 150L);
                } else {
                    intent.setClass(PuzzleListActivity.this, AppUtility.getPlayActivityClass(PuzzleListActivity.this));
                    PuzzleListActivity.this.startActivityDelayed(intent, 300L);
                }
            }
        }, new PuzzleDialogHost.OpenCallback() {
            public void onOpened(PuzzleDialogHost navigationHelper) {
                PuzzleListActivity.this.navigationHelper = navigationHelper;
            }
        });
        CoinPurchaseDialog.show(this, new CoinPurchaseDialog.DialogListener() {
                                          public void onDismissed() {
                                          }

                                          // When the user lacks coins, the coin store is opened
                                          // through openInAppPurchase and the puzzle purchase
                                          // dialog is closed. Nothing happens if the dialog
                                          // reference is not set yet.
                                          public void onNotEnoughCoins() {
                                              if (purchaseDialog != null) {
                                                  openInAppPurchase(false);
                                                  purchaseDialog.dismiss();
                                              }
                                          }

                                          public void onOtherPuzzles(ArrayList<StoreItem> list) {
                                              if (purchaseDialog != null) {
                                                  purchaseDialog.dismiss();
                                              }
                                          }

                                          public void onRefused() {
                                              if (purchaseDialog != null) {
                                                  purchaseDialog.dismiss();
                                              }
                                          }

                                          // The purchase is applied to purchaseItem, not to the
                                          // item argument. The price is zeroed first, so the copy
                                          // made by the JSON round trip is stored as a free,
                                          // purchased puzzle. Then amountPaid is deducted and the
                                          // coin display refreshed. handleSinglePuzzle opens the
                                          // puzzle only because the price is now 0.
                                          public void onConfirmed(StoreItem item, int amountPaid) {
                                              purchaseDialog.dismiss();
                                              if (purchaseItem != null) {
                                                  // we don't charge for the puzzle anymore since it has been purchased
                                                  purchaseItem.setPrice(0);
                                                  puzzleManager.addToPurchasedList(StoreItem.fromJson(purchaseItem.toJson(false)));
                                                  puzzleManager.spendCoins(amountPaid);
                                                  refreshCoins(true);
                                                  handleSinglePuzzle(purchaseItem);
                                              }
                                          }
                                      },
                new CoinPurchaseDialog.ConfirmCallback() {
                    public void onAccepted(CoinPurchaseDialog createdDialog) {
                        purchaseDialog = createdDialog;
                    }
                });
        ConfirmationDialog.create(this, true, new ConfirmationDialog.ResponseListener() {
                                      @Override
                                      public void onResponse(String button) {
                                          if (periodicRateDialog != null) {
                                              if (button.equalsIgnoreCase("Positive")) { //Cancel
                                                  logEvent("PeriodicalRate", "cancel");
                                              } else if (button.equalsIgnoreCase("Negative")) { //Never
                                                  logEvent("PeriodicalRate", "never");

                                                  // Never turns off the rate prompt for good only for
                                                  // users with at least 12 app uses. For newer users
                                                  // the choice is logged, but the prompt can come
                                                  // back.
                                                  int appUsageCounter = SettingManager.getInstance(PuzzleListActivity.this).getInt("appUsageCounter", 0);
                                                  if (appUsageCounter >= 12) {
                                                      SettingManager.getInstance(PuzzleListActivity.this).putValue("askUserToRate", "false");
                                                  }

                                              } else if (button.equalsIgnoreCase("Neutral")) { //Rate

                                                  logEvent("PeriodicalRate", "rate");

                                                  // If the in-app review flow finishes, LastRateTime
                                                  // is stamped and inAppReviewCounter is set to 10.
                                                  // After that, requestInAppReview will not start
                                                  // again and showPeriodicDialogs no longer offers the
                                                  // rate prompt, which needs LastRateTime to be 0.
                                                  // Otherwise the settings fragment's own rate dialog
                                                  // is shown.
                                                  requestInAppReview(new ValueCallback() {
                                                      @Override
                                                      public void onValue(Object parameter) {
                                                          try {
                                                              if ((Boolean) parameter == true) {
                                                                  logEvent("PeriodicalRate", "rateInApp");

                                                                  SettingManager.getInstance(PuzzleListActivity.this).putValue("LastRateTime", String.valueOf(new Date().getTime()));
                                                                  SettingManager.getInstance(PuzzleListActivity.this).putValue("inAppReviewCounter", "10");
                                                              } else {
                                                                  logEvent("PeriodicalRate", "rateDialog");

                                                                  if (settingsFragment != null) {
                                                                      settingsFragment.showRateDialog(false);
                                                                  }
                                                              }
                                                          } catch (Exception exp) {
                                                              AppUtility.logException(exp);
                                                          }
                                                      }
                                                  });
                                              }
                                              // Dismissed for every button, including names not
                                              // matched above.
                                              periodicRateDialog.dismiss();
                                          }
                                      }

                                      public void onDismissed() {
                                          logEvent("PeriodicalRate", "close");
                                      }
                                  },
                new ConfirmationDialog.ConfirmationCallback() {
                    public void onCreated(ConfirmationDialog ConfirmationDialog) {
                        periodicRateDialog = ConfirmationDialog;
                        // The three label/icon pairs after the question fill the Positive,
                        // Negative and Neutral buttons in that order, as the daily reward handlers
                        // confirm. -1 leaves a slot empty, so this dialog has no Positive label
                        // and uses the close control instead.
                        periodicRateDialog.setContent(
                                R.string.enjoying_game,
                                R.drawable.ic_grade_white_48dp,
                                R.string.please_rate_us_message,
                                -1,
                                -1,
                                R.string.no_thanks,
                                R.drawable.ic_close_white_48dp,
                                R.string.rate,
                                R.drawable.ic_grade_gold_48dp);
                        periodicRateDialog.applyPositiveDefaultStyle();
                        periodicRateDialog.applyNeutralRecommendedStyle();
                        periodicRateDialog.setCanceledOnTouchOutside(false);
                        periodicRateDialog.setCloseVisible(true);
                    }
                });
        ConfirmationDialog.create(this, true, new ConfirmationDialog.ResponseListener() {
                                      @Override
                                      public void onResponse(String button) {
                                          // Negative turns off the share prompt permanently.
                                          // Neutral hands off to the settings fragment's share
                                          // action. Positive only dismisses.
                                          if (periodicShareDialog != null) {
                                              if (button.equalsIgnoreCase("Positive")) {
                                              } else if (button.equalsIgnoreCase("Negative")) {

                                                  SettingManager.getInstance(PuzzleListActivity.this).putValue("askUserToShare", "false");

                                              } else if (button.equalsIgnoreCase("Neutral")) {

                                                  if (settingsFragment != null) {
                                                      settingsFragment.shareApp();
                                                  }

                                              }
                                              periodicShareDialog.dismiss();
                                          }
                                      }

                                      public void onDismissed() {
                                      }
                                  },
                new ConfirmationDialog.ConfirmationCallback() {
                    public void onCreated(ConfirmationDialog ConfirmationDialog) {
                        periodicShareDialog = ConfirmationDialog;
                        periodicShareDialog.setContent(
                                R.string.share_us,
                                R.drawable.ic_share_white_48dp,
                                R.string.please_share_us_message,
                                -1,
                                -1,
                                R.string.no_thanks,
                                R.drawable.ic_close_white_48dp,
                                R.string.share,
                                R.drawable.ic_share_gold_48dp);
                        periodicShareDialog.applyPositiveDefaultStyle();
                        periodicShareDialog.applyNeutralRecommendedStyle();
                        periodicShareDialog.setCanceledOnTouchOutside(false);
                        periodicShareDialog.setCloseVisible(true);
                    }
                });
        ConfirmationDialog.create(this, true, new ConfirmationDialog.ResponseListener() {
                                      @Override
                                      public void onResponse(String button) {
                                          // Neutral grants the plain 50 coins through
                                          // grantCoinsWithDelay after 100 ms. Negative just
                                          // closes. Positive keeps the dialog open and asks
                                          // requestRewardVideo for 150 coins; that path closes the
                                          // dialog later, or rewrites it as a coins-only offer if
                                          // the video is closed early. Every branch logs one
                                          // returning_reward event with a flag naming the choice.
                                          if (dailyRewardDialog != null) {
                                              Bundle bundle = new Bundle();
                                              if (button.equalsIgnoreCase("Neutral")) {
                                                  bundle.putBoolean("collect_returning_reward", true);
                                                  dailyRewardDialog.dismiss();

                                                  grantCoinsWithDelay(50, 0, 0, true, 100, false, true);

                                              } else if (button.equalsIgnoreCase("Negative")) {
                                                  bundle.putBoolean("cancel_returning_reward", true);
                                                  dailyRewardDialog.dismiss();

                                              } else if (button.equalsIgnoreCase("Positive")) {
                                                  bundle.putBoolean("collect_returning_reward_video", true);

                                                  requestRewardVideo(150);
                                              }
                                              AppUtility.logAnalyticsEvent(PuzzleListActivity.this, "returning_reward", bundle);
                                          }
                                      }

                                      public void onDismissed() {
                                          // Any dismissal hides the returning reward entry through
                                          // refreshReturningReward.
                                          refreshReturningReward(View.GONE, null, false, false);
                                      }
                                  },
                new ConfirmationDialog.ConfirmationCallback() {
                    public void onCreated(ConfirmationDialog ConfirmationDialog) {
                        dailyRewardDialog = ConfirmationDialog;
                        dailyRewardDialog.setContent(
                                R.string.daily_reward,
                                R.drawable.ic_reward_with_star_white_48dp,
                                R.string.daily_reward_message,
                                R.string.collect_more_reward,
                                R.drawable.ic_ad_play_white_48dp,
                                R.string.cancel,
                                R.drawable.ic_clear_white_48dp,
                                R.string.collect_reward,
                                R.drawable.ic_puzzle_gold_coin_48dp);
                    }
                });
        // One notification dialog is shared by the remote reward, booster, stage reward and
        // message popups. Each of those methods resets it and installs its own listener before
        // showing it.
        NotificationConfirmationDialog.show2(this, true,
                new NotificationConfirmationDialog.ResultCallback() {
                    public void onResult(NotificationConfirmationDialog dialog) {
                        notificationDialog = dialog;
                        notificationDialog.setCanceledOnTouchOutside(false);
                    }
                });
        ConfirmationDialog.create(this, true, new ConfirmationDialog.ResponseListener() {
                                      @Override
                                      public void onResponse(String button) {
                                          if (iosAnnouncementDialog != null) {
                                              if (button.equalsIgnoreCase("Positive")) {
                                              } else if (button.equalsIgnoreCase("Negative")) {
                                              } else if (button.equalsIgnoreCase("Neutral")) {

                                                  if (settingsFragment != null) {
                                                      // Sharing sets seenIosAnnouncementCount to 100, well
                                                      // past the limit of 2 checked in
                                                      // showPeriodicDialogs, so the announcement is not
                                                      // offered again. The count is written only when
                                                      // settingsFragment exists.
                                                      SettingManager.getInstance(PuzzleListActivity.this).putValue("seenIosAnnouncementCount", "100");
                                                      settingsFragment.shareApp();
                                                  }
                                              }
                                              iosAnnouncementDialog.dismiss();
                                          }
                                      }

                                      public void onDismissed() {
                                      }
                                  },
                new ConfirmationDialog.ConfirmationCallback() {
                    public void onCreated(ConfirmationDialog ConfirmationDialog) {
                        iosAnnouncementDialog = ConfirmationDialog;
                        iosAnnouncementDialog.setContent(
                                R.string.ios_version,
                                R.drawable.ic_apple_logo_48dp,
                                R.string.please_share_ios_version_message,
                                R.string.close,
                                R.drawable.ic_clear_white_48dp,
                                -1,
                                -1,
                                R.string.share,
                                R.drawable.ic_share_gold_48dp);
                        iosAnnouncementDialog.applyPositiveDefaultStyle();
                        iosAnnouncementDialog.applyNeutralRecommendedStyle();
                        iosAnnouncementDialog.setCanceledOnTouchOutside(false);
                    }
                });
        ConfirmationDialog.create(this, true, new ConfirmationDialog.ResponseListener() {
                                      @Override
                                      public void onResponse(String button) {
                                          if (reconsentDialog != null) {
                                              if (button.equalsIgnoreCase("Positive")) {
                                                  logEvent("cmp_consent_amendment", "positive");

                                                  ConsentManager2 consentWrapper = ConsentManager2.getOrCreate(PuzzleListActivity.this);
                                                  // Positive opens the consent form and pushes
                                                  // reconsentingDialogHintCount to 100. In
                                                  // showReconsentDialog any count above 1 selects the
                                                  // third wording and button set.
                                                  consentWrapper.showConsentDialog(PuzzleListActivity.this, isLoaded());

                                                  SettingManager.getInstance(PuzzleListActivity.this).putValue("reconsentingDialogHintCount", String.valueOf(100));

                                              } else if (button.equalsIgnoreCase("Negative")) {

                                                  logEvent("cmp_consent_amendment", "negative");

                                                  // showReconsentDialog has already incremented the
                                                  // count when it displayed the dialog. A refusal
                                                  // therefore jumps the count to 100 only after the
                                                  // dialog has been shown more than twice.
                                                  int reconsentingDialogHintCount = SettingManager.getInstance(PuzzleListActivity.this).getInt("reconsentingDialogHintCount", 0);

                                                  if (reconsentingDialogHintCount > 2) {
                                                      SettingManager.getInstance(PuzzleListActivity.this).putValue("reconsentingDialogHintCount", String.valueOf(100));
                                                  }
                                              }
                                              reconsentDialog.dismiss();
                                          }
                                      }

                                      public void onDismissed() {
                                      }
                                  },
                new ConfirmationDialog.ConfirmationCallback() {
                    public void onCreated(ConfirmationDialog ConfirmationDialog) {
                        reconsentDialog = ConfirmationDialog;
                        reconsentDialog.setContent(
                                R.string.reconsent_dialog_title_1,
                                R.drawable.ic_info_outline_white_48dp,
                                R.string.reconsent_dialog_body_1,
                                R.string.reconsent_dialog_positive_button1,
                                R.drawable.ic_check_gold_48dp,
                                R.string.no_thanks,
                                R.drawable.ic_clear_white_48dp,
                                -1,
                                -1);
                        reconsentDialog.setCanceledOnTouchOutside(false);
                    }
                });
    }

    /**
     * Runs on the UI thread through the handler. It attaches the layout manager and adapter, and
     * tracks scroll state to toggle the title bar and refresh promo rows. It waits for the first
     * global layout before startup continues.
     */
    private void setupRecyclerView(final Bundle savedInstanceState) {
        try {
            layoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

            recyclerView = (RecyclerView) findViewById(R.id.puzzleLists);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            if (!AppUtility.isLowMemoryDevice()) {
                // The view cache is sized to the item count at setup time, so rows scrolled off
                // screen keep their views instead of being rebound. Low-memory devices keep the
                // default cache.
                recyclerView.setItemViewCacheSize(adapter.getItemCount());
            }
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    lastScrollTime = new Date().getTime();

                    // When scrolling stops, the title bar is shown only if row 0 is fully visible,
                    // meaning the list sits at its very top. Every idle stop also schedules a
                    // promo refresh.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if (firstCompletelyVisibleItem == 0) {
                            PuzzleListActivity.super.showTitleBar();
                        } else {
                            PuzzleListActivity.super.hideTitleBar();
                        }
                        refreshVisibleHints();
                    }
                }
            });
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself, so startup continues only once even
                            // though global layout fires many times.
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            showBodyLoader(0);
                            scheduleListReady(savedInstanceState);
                        }
                    });
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Resolves a pending booster. If no dialog is up, it offers the booster dialog and clears the
     * pending flag only when that dialog actually appeared. If a booster is already active or none
     * is pending, the pending flag is simply cleared.
     */
    private void checkPendingRewardBooster() {
        boolean hasActiveRewardBooster = SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false);
        boolean hasPendingRewardBooster = SettingManager.getInstance(this).getBoolean("hasPendingRewardBooster", false);
        if (hasPendingRewardBooster && hasActiveRewardBooster == false) {
            if (isAnyDialogShowing() == false) {
                // showBoosterDialog only displays for level 1, so this call passes 1.
                boolean dialogShown = showBoosterDialog("pendingBooster", 1);
                if (dialogShown) {
                    SettingManager.getInstance(this).putValue("hasPendingRewardBooster", "false");
                }
            } else {
                /* a dialog is already showing, so the booster is activated without asking */
                SettingManager.getInstance(this).putValue("hasPendingRewardBooster", "false");
                SettingManager.getInstance(this).putValue("hasActiveRewardBooster", "true");
                refreshScoreBooster(false);
            }
        } else {
            SettingManager.getInstance(this).putValue("hasPendingRewardBooster", "false");
        }
    }

    /**
     * Clears Glide's in-memory image cache. Every navigation away from the list calls this first,
     * and so does onDestroy.
     */
    private void flushStorage() {
        Glide.get(this).clearMemory();
    }

    /**
     * Turns off both the active and pending booster flags and refreshes the booster display.
     * Booster offers call this when they are declined.
     */
    private void clearRewardBooster() {
        SettingManager.getInstance(this).putValue("hasActiveRewardBooster", "false");
        SettingManager.getInstance(this).putValue("hasPendingRewardBooster", "false");
        refreshScoreBooster(false);
    }

    /**
     * Reached from scheduleListReady after the first layout. Dialog creation starts here, then the
     * activity registers for database changes and pending ad rewards. Consent is requested last,
     * with a ConsentDoneCallback that holds the startup bundle for the remaining work.
     */
    private void onListReady(final Bundle savedInstanceState) {
        setupDialogs();

        if (puzzleManager != null) {
            puzzleManager.addDataListener(this);
        }

        if (adManager != null) {
            adManager.setPendingRewardListener(this);
        }

        ConsentManager2 consentWrapper = ConsentManager2.getOrCreate(this);
        consentWrapper.requestConsentIfNeeded(this, false, isLoaded(), new ConsentDoneCallback(this, savedInstanceState));
    }

    /**
     * Shows the startup sequence once every async dialog exists. It retries every 500 ms while
     * attemptNo is below 6, so a call starting at 0 checks up to seven times over about 3 s. A
     * notification launch comes first; if none shows, a deep link; if none, the periodic prompts.
     * The returning reward check, hint top-up and pending booster check then run regardless.
     */
    final void tryShowStartupDialogs(final Bundle savedInstanceState, int attemptNo) {
        try {
            if (handler != null && isAnyDialogShowing() == false) {

                if (areDialogsInflated()) {

                    AppUtility.logInfo("PuzzleListActivity", "allAsyncDialogsFinishedInflating = true " + attemptNo);

                    if (puzzleManager != null && navigationHelper != null && purchaseDialog != null && notificationDialog != null) {
                        // Each handler returns whether it showed something, and the later steps
                        // run only when the earlier ones did not. Periodic prompts also require
                        // that neither the puzzle dialog nor the purchase dialog is open.
                        if (handleNotificationIntent(savedInstanceState) == false) {
                            if (handleInAppEvent() == false) {
                                if (navigationHelper.isDialogShowing() == false && purchaseDialog.isShowing() == false) {
                                    showPeriodicDialogs();
                                }
                            }
                        }
                        checkReturningReward();
                        topUpPieceLocationHints();
                        checkPendingRewardBooster();
                    }

                    // The seasonal animation waits 250 ms and is skipped if a dialog or an
                    // interstitial is showing by then. The sale bubble is shown either way.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (isAnyDialogShowing() == false && adManager != null && adManager.isInterstitialShowing() == false) {
                                    showSeasonalAnimation();
                                }
                                showSaleBubble();
                            } catch (Exception exp) {
                                AppUtility.logException(exp);
                            }
                        }
                    }, 250);

                } else if (attemptNo < 6) {

                    AppUtility.logInfo("PuzzleListActivity", "allAsyncDialogsFinishedInflating = false -> wait & retry " + attemptNo);

                    // wait a little more!
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            tryShowStartupDialogs(savedInstanceState, attemptNo + 1);
                        }
                    }, 500L);

                }
            } else {
                // When a dialog is already visible, the startup prompts are skipped and only the
                // booster check runs. That check may activate a pending booster without asking.
                if (handler != null) {
                    checkPendingRewardBooster();
                }
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Passes the coins to the puzzle database and shows the coin reward after the given delay.
     *
     * @param delayMillis   time to wait before showing the reward
     */
    private void grantCoinsWithDelay(int cloudCoins, int bonusCoins, int gameCoins, boolean startingBonus, int delayMillis, boolean userInitiated, boolean showNotificationHint) {
        // Coins are credited to the database right away; only the on-screen reward runnable waits
        // for delayMillis. Nothing happens unless AdManager is initialized, the database instance
        // exists and cloudCoins is positive. Bonus or game coins passed alone are therefore not
        // granted.
        try {
            if (AdManager.isInitialized() && PuzzleListDatabase.hasInstance()) {
                if (cloudCoins > 0) {
                    PuzzleListDatabase.getInstance().addEarnedCoins(cloudCoins);

                    handler.postDelayed(new RewardCoinsRunnable(this, cloudCoins, bonusCoins, startingBonus, userInitiated, gameCoins, showNotificationHint), delayMillis);
                }
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Plays the booster-received effects after the given delay.
     */
    private void scheduleBoosterReceived(int delayMillis) {
        try {
            // Runs only when adManager, puzzleManager and recyclerView are all set. After the
            // delay it calls trackClick with 50 and booster_received, bursts six flares over the
            // list for 700 ms, and refreshes the booster display in its active state.
            if (adManager != null && puzzleManager != null && recyclerView != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackClick(50, "booster_received");

                        burstBonusFlares(recyclerView, 6, 700L);
                        refreshScoreBooster(true);
                    }
                }, delayMillis);
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Fallback for values delivered as strings. It reads the key with getString and parses it. A
     * missing, empty or non-numeric value leaves defaultValue. A key stored as an int makes
     * getString return the default, which is why handleNotificationIntent tries getInt first.
     */
    private int parseIntExtra(Bundle savedInstanceState, String extraString, int defaultValue) {
        int val = defaultValue;
        try {
            String rawValue = savedInstanceState.getString(extraString, "");
            if (rawValue != "" && rawValue.length() > 0) {
                val = Integer.parseInt(rawValue);
            }
        } catch (NumberFormatException nfe) {
        }
        return val;
    }

    /**
     * Handles items that carry a call-to-action. Both crop actions open the crop screen with the
     * item's price, oldDailyPuzzles opens the daily puzzles screen, and any other action is
     * ignored.
     */
    private void handleSpecialPuzzleAction(final StoreItem item) {
        String puzzleAction = item.getCallToAction();
        int actionPrice = item.getPrice();
        if (puzzleAction.equalsIgnoreCase("cameraCrop") || puzzleAction.equalsIgnoreCase("galleryCrop")) {
            openCropImage(puzzleAction, actionPrice);
        } else if (puzzleAction.equalsIgnoreCase("oldDailyPuzzles")) {
            openDailyPuzzles();
        }
    }

    /**
     * Called 300 ms after onCreate, with the launch intent's extras as the startup bundle. It
     * initializes ads on the UI thread and preloads one rewarded and one interstitial ad. The list
     * data is then built on a new thread so database loading does not block the screen.
     */
    private void startLoadingData(final Bundle savedInstanceState) {
        try {
            hideBodyLoader(0);

            adManager = AdManager.init(this);
            adManager.loadRewarded(this, null);
            adManager.loadInterstitial(this, null);

            Thread dataInitializer = new Thread(new Runnable() {
                public void run() {
                    try {
                        buildListData(savedInstanceState);
                    } catch (Exception exp) {
                        AppUtility.logException(exp);
                    }
                }
            });
            dataInitializer.start();
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Decides whether to offer the returning reward. An offer already active stays. A new one
     * needs offerDailyReward, more than 2 app uses, and either no earlier offer or more than
     * getMaxHints hours since the last one. A still-active offer older than three times that
     * interval opens the dialog by itself after 1250 ms. A shown entry pulses after 3 s if a
     * rewarded ad can play.
     */
    private void checkReturningReward() {
        try {
            int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
            long lastReturningRewardOfferTime = SettingManager.getInstance(this).getLong("LastReturningRewardOfferTime", 0);
            long lastReturningRewardOfferTimeAlt = SettingManager.getInstance(this).getLong("LastReturningRewardOfferTimeAlt", 0);
            boolean offerDailyReward = SettingManager.getInstance(this).getBoolean("offerDailyReward", true);
            boolean hasActiveReturningReward = SettingManager.getInstance(this).getBoolean("hasActiveReturningReward", false);
            // Seeds the wall-clock copy of the offer time on first run, so the reboot fallback
            // below has a base.
            if (lastReturningRewardOfferTimeAlt == 0) {
                SettingManager.getInstance(this).putValue("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));
            }

            // an active offer stays; otherwise offer when enough time has passed since the last one
            boolean offerReturningReward = hasActiveReturningReward;
            if (offerDailyReward && hasActiveReturningReward == false && appUsageCounter > 2) {
                if (lastReturningRewardOfferTime == 0) {
                    offerReturningReward = true;
                } else {
                    // Intervals use elapsedRealtime, which resets at boot. If the stored value is
                    // ahead of the clock, the wall-clock copy is used instead. Example: with
                    // getMaxHints returning 8, the threshold is 8 * 3600 * 1000 = 28800000 ms, so
                    // an offer is made after 8 hours.
                    long elapsedSinceOffer = SystemClock.elapsedRealtime() - lastReturningRewardOfferTime;
                    if (elapsedSinceOffer <= 0) {
                        if (lastReturningRewardOfferTimeAlt > 0) {
                            elapsedSinceOffer = new Date().getTime() - lastReturningRewardOfferTimeAlt;
                        } else {
                            elapsedSinceOffer = SystemClock.elapsedRealtime();
                        }
                    }
                    if (elapsedSinceOffer > PuzzleConfig.getMaxHints(this) * 3600 * 1000L) {
                        offerReturningReward = true;
                    }
                }
            }

            if (offerReturningReward == false) {
                refreshReturningReward(View.GONE, null, true, false);
                return;
            }

            // Persisting the flag keeps the offer across restarts until showReturningRewardDialog
            // clears it.
            SettingManager.getInstance(this).putValue("hasActiveReturningReward", String.valueOf(true));
            // An offer made just now is never auto-opened; only one carried over from an earlier
            // check can open itself below.
            boolean isNewOffer = !hasActiveReturningReward;

            refreshReturningReward(View.VISIBLE, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshReturningReward(View.GONE, null, true, false);
                    showReturningRewardDialog(false);
                }
            }, true, isNewOffer);

            if (isNewOffer == false) {
                long elapsedRealTime = SystemClock.elapsedRealtime() - lastReturningRewardOfferTime;
                if (elapsedRealTime <= 0) {
                    if (lastReturningRewardOfferTimeAlt > 0) {
                        elapsedRealTime = new Date().getTime() - lastReturningRewardOfferTimeAlt;
                    } else {
                        elapsedRealTime = SystemClock.elapsedRealtime();
                    }
                }

                // Uses 10800 s per unit, three times the offer interval. For example, with
                // getMaxHints at 8, an offer left untouched for more than 24 hours opens itself,
                // provided no dialog is showing and a rewarded ad is ready.
                long maxElapsedRealTime = PuzzleConfig.getMaxHints(this) * 10800 * 1000L;
                if (elapsedRealTime > maxElapsedRealTime && isAnyDialogShowing() == false && adManager.canShowRewarded()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshReturningReward(View.GONE, null, false, false);
                                showReturningRewardDialog(false);
                            } catch (Exception exp) {
                                AppUtility.logException(exp);
                            }
                        }
                    }, 1250L);
                }
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adManager != null && adManager.canShowRewarded()) {
                            pulseReturningReward();
                        }
                    } catch (Exception exp) {
                        AppUtility.logException(exp);
                    }
                }
            }, 3000L);

            Bundle bundle = new Bundle();
            bundle.putBoolean("offer_returning_reward", true);
            AppUtility.logAnalyticsEvent(this, "returning_reward", bundle);
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    private void scheduleListReady(final Bundle savedInstanceState) {
        // Adds another 50 ms after the first layout before onListReady runs. Startup stops here if
        // handler is null.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    onListReady(savedInstanceState);
                }
            }, 50L);
        }
    }

    /**
     * Reads notification extras from the startup bundle and shows the matching reward, booster,
     * message or pack. Only a bundle that contains notificationSource is handled. Each numeric
     * field is first read as an int and, if that gives 0, reparsed from a string. Returns whether
     * something was shown, so the caller can skip deep links and periodic prompts.
     */
    private boolean handleNotificationIntent(Bundle savedInstanceState) {
        boolean dialogShown = false;

        if (savedInstanceState != null && notificationDialog != null) {
            try {
                if (savedInstanceState.get("notificationSource") != null) {
                    String notificationSource = savedInstanceState.getString("notificationSource", "");
                    int notificationId = savedInstanceState.getInt("notificationId", 0);
                    String userMessageTitle = savedInstanceState.getString("userMsgTitle", "");
                    String userMessageBody = savedInstanceState.getString("userMsgBody", "");
                    int rewardBooster = savedInstanceState.getInt("rewardBooster", 0);
                    int rewardCoins = savedInstanceState.getInt("rewardCoins", 0);
                    int rewardStars = savedInstanceState.getInt("rewardStars", 0);
                    String newPuzzlePackUUID = savedInstanceState.getString("puzzlePackUUID", "");
                    String notificationType = "";

                    if (notificationId == 0) {
                        notificationId = parseIntExtra(savedInstanceState, "notificationId", 0);
                    }
                    if (rewardBooster == 0) {
                        rewardBooster = parseIntExtra(savedInstanceState, "rewardBooster", 0);
                    }
                    if (rewardCoins == 0) {
                        rewardCoins = parseIntExtra(savedInstanceState, "rewardCoins", 0);
                    }
                    if (rewardStars == 0) {
                        rewardStars = parseIntExtra(savedInstanceState, "rewardStars", 0);
                    }

                    // Each known id sets notificationType, which also gates the summary analytics
                    // event below. The default case logs an own_notification_open event with
                    // unexpected_id, shows nothing and leaves the type empty.
                    switch (notificationId) {
                        case 238420: {
                            notificationType = "REMOTE_REWARD";
                            dialogShown = showRemoteRewardDialog(notificationSource, rewardCoins, rewardStars);
                            break;
                        }
                        case 345173: {
                            notificationType = "BOOSTER_REWARD";
                            dialogShown = showBoosterDialog(notificationSource, rewardBooster);
                            break;
                        }
                        case 436284: {
                            notificationType = "STAGE_1_REWARD";
                            dialogShown = showStage1RewardDialog(notificationSource, rewardCoins, rewardStars);
                            break;
                        }
                        case 627495: {
                            notificationType = "STAGE_2_REWARD";
                            dialogShown = showStage2RewardDialog(notificationSource, rewardBooster, rewardCoins, rewardStars);
                            break;
                        }
                        case 424417: {
                            notificationType = "MESSAGE_TO_USER";
                            dialogShown = showMessageDialog(userMessageTitle, userMessageBody);
                            break;
                        }
                        case 129846: {
                            notificationType = "NEW_PUZZLE_PACK";
                            // A new pack counts as shown only if its id is non-empty, the database
                            // instance exists and the id is found among the loaded puzzles.
                            if (newPuzzlePackUUID != null && newPuzzlePackUUID.length() > 0 && PuzzleListDatabase.hasInstance()) {
                                StoreItem puzzle = PuzzleListDatabase.getInstance().findPuzzleById(newPuzzlePackUUID);
                                if (puzzle != null) {
                                    openPuzzlePack(puzzle, "");
                                    dialogShown = true;
                                }
                            }
                            break;
                        }
                        default: {
                            dialogShown = false;

                            Bundle bundle = new Bundle();
                            bundle.putInt("unexpected_id", notificationId);
                            bundle.putString("notificationSource", notificationSource);
                            AppUtility.logAnalyticsEvent(this, "own_notification_open", bundle);
                            break;
                        }
                    }

                    // For recognised ids, one own_notification_open event records the amounts, the
                    // source, the pack id and whether a dialog appeared.
                    if (notificationType.length() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("rewardCoins", rewardCoins);
                        bundle.putInt("rewardStars", rewardStars);
                        bundle.putInt("rewardBooster", rewardBooster);
                        bundle.putBoolean("dialogShown", dialogShown);
                        bundle.putString("notificationSource", notificationSource);
                        bundle.putString("newPuzzlePackUUID", newPuzzlePackUUID);
                        bundle.putString("notificationType", notificationType);
                        AppUtility.logAnalyticsEvent(this, "own_notification_open", bundle);
                    }

                }
            } catch (Exception exp) {
                // An exception reports nothing shown, so startup goes on to deep links and
                // periodic prompts.
                dialogShown = false;
                AppUtility.logException(exp);
            }
        }

        return dialogShown;
    }

    /**
     * The list is stale when the database's getCurrentTime differs from now by more than 12 hours
     * in either direction. Math.abs makes a clock set backwards count as well. onResume then goes
     * back to the splash screen.
     */
    private boolean isPuzzleListStale() {
        boolean puzzleListNeedsRefreshing = false;

        try {
            if (PuzzleListDatabase.hasInstance()) {
                long creationTime = PuzzleListDatabase.getInstance().getCurrentTime();
                if (Math.abs(new Date().getTime() - creationTime) > 43200000L) {
                    puzzleListNeedsRefreshing = true;
                    AppUtility.logInfo("PuzzleListActivity", "puzzleListNeedsRefreshing");
                }
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }

        return puzzleListNeedsRefreshing;
    }

    /**
     * Plays a rewarded video worth cloudCoinsLost coins and ignores repeat calls while one is in
     * progress. A watched video awards coins through onRewardedClosed. A failed or unavailable ad
     * still awards coins, through the error path. Closing early awards nothing: the daily dialog
     * is rewritten as a plain 50-coin offer and a new ad is loaded.
     */
    private void requestRewardVideo(final int cloudCoinsLost) {
        try {
            if (rewardVideoInProgress) {
                AppUtility.logDebug("PuzzleListActivity", "ignoring rewardVideoRequested, already doing it!");
            } else {
                rewardVideoInProgress = true;
                AppUtility.logDebug("PuzzleListActivity", "rewardVideoRequested");
                // If any of these checks fails, including cloudCoinsLost of 0, the else branch
                // awards cloudCoinsLost anyway. grantCoinsWithDelay ignores a value of 0.
                if (recyclerView != null && adManager != null && puzzleManager != null && cloudCoinsLost > 0 && adManager.canShowRewarded()) {
                    adManager.showRewardedVideo(this, "COIN_REWARD", null, cloudCoinsLost, 0, 0, new AdManager.RewardedVideoListener() {
                        @Override
                        public void onRewardedWatched(String rewardType, Intent intent, int rewardCoins, int rewardBoosters, int rewardStars) {
                            AppUtility.logInfo("PuzzleListActivity", "onRewardedVideoWatched");
                            // This callback only closes the dialog. The coins come from
                            // onRewardedClosed when isWatched is true.
                            if (dailyRewardDialog != null) {
                                dailyRewardDialog.dismiss();
                            }
                        }

                        @Override
                        public void onRewardedClosed(String rewardType, Intent intent, int rewardCoins, int rewardBoosters, int rewardStars, boolean isWatched) {
                            AppUtility.logInfo("PuzzleListActivity", "onRewardedVideoClosed");
                            if (rewardType != null && rewardType.equalsIgnoreCase("COIN_REWARD")) {
                                if (isWatched) {
                                    AppUtility.logDebug("PuzzleListActivity", "playRewardVideo -> onWatched");
                                    awardCoinsForRewardVideo(rewardCoins, rewardBoosters, rewardStars, true);
                                } else {
                                    AppUtility.logDebug("PuzzleListActivity", "playRewardVideo -> onClosed");
                                    if (dailyRewardDialog != null) {
                                        dailyRewardDialog.hidePositiveButtons();
                                        dailyRewardDialog.showNeutralButtons();
                                        dailyRewardDialog.showNegativeButtons();
                                        dailyRewardDialog.applyPositiveRecommendedStyle();
                                        dailyRewardDialog.applyNeutralDefaultStyle();

                                        String question = getResources().getString(R.string.daily_reward_message_no_video);
                                        // The first XX replacement wraps the placeholder in a
                                        // colour span and the second puts the amount inside it.
                                        // Example: ...XX... becomes ...<font
                                        // color=#fad100>50</font>..., and newlines become <br />
                                        // for HTML display. Every reward text in this class uses
                                        // the same pattern.
                                        question = question.replace("XX", "<font color=#fad100>XX</font>");
                                        question = question.replace("\n", "<br />");
                                        question = question.replace("XX", String.valueOf(50));
                                        dailyRewardDialog.setQuestionHtml(question);
                                    }
                                    if (AdManager.isInitialized()) {
                                        AdManager.getInstance().loadRewarded(PuzzleListActivity.this, null);
                                    }
                                    rewardVideoInProgress = false;
                                }
                            }
                        }

                        @Override
                        public void onRewardedFailed(String rewardType, Intent intent, int rewardCoins, int rewardBoosters, int rewardStars, Exception exception) {
                            AppUtility.logInfo("PuzzleListActivity", "onRewardedVideoError");
                            if (rewardType != null && rewardType.equalsIgnoreCase("COIN_REWARD")) {
                                AppUtility.logDebug("PuzzleListActivity", "playRewardVideo -> onError");
                                awardCoinsForRewardVideo(rewardCoins, 0, 0, false);
                            }
                        }
                    });
                } else {
                    AppUtility.logDebug("PuzzleListActivity", "playRewardVideo -> not ready");
                    awardCoinsForRewardVideo(cloudCoinsLost, 0, 0, false);
                }
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    private void openDailyPuzzles() {
        Intent intent = new Intent(PuzzleListActivity.this, DailyPuzzlesActivity.class);
        flushStorage();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    /**
     * Consumes the pending DeepLinkData. A puzzlePack link opens that pack. A singlePuzzle link
     * builds a StoreItem from the id and opens it. dialogShown starts true and is set back to
     * false on every path where nothing opens. The data is reset after any handling, so each link
     * is acted on once.
     */
    private boolean handleInAppEvent() {
        boolean dialogShown = false;

        try {
            DeepLinkData data = DeepLinkData.getInstance();
            if (data != null) {
                dialogShown = true;
                if (data.getType() == DeepLinkData.DeepLinkType.puzzlePack) {
                    String puzzlePackId = data.getItemId();
                    if (puzzlePackId != null && PuzzleListDatabase.hasInstance()) {
                        StoreItem puzzlePack = PuzzleListDatabase.getInstance().findPuzzleById(puzzlePackId);
                        if (puzzlePack != null) {
                            // -1 means the link carries no price, so the database price stays. A
                            // price of 0 makes the pack free, hides its price and adds it to
                            // favourites.
                            int priceInCents = data.getItemPrice(-1);
                            if (priceInCents != -1) {
                                puzzlePack.setPrice(priceInCents);
                                if (priceInCents == 0) {
                                    puzzlePack.setPriceShown(false);
                                    PuzzleListDatabase.getInstance().addToFavouriteList(puzzlePack);
                                }
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("eventName", data.getAction());
                            AppUtility.logAnalyticsEvent(this, "InAppEventsManager", bundle);

                            openPuzzlePack(puzzlePack, "");
                        } else {
                            dialogShown = false;
                        }
                    } else {
                        dialogShown = false;
                    }
                } else if (data.getType() == DeepLinkData.DeepLinkType.singlePuzzle) {
                    String puzzleId = data.getItemId();
                    if (puzzleId != null) {
                        // The link provides only the id, so a CompletedPuzzle with zero and empty
                        // fields is turned into a StoreItem through fromResource.
                        StoreItem puzzle = StoreItem.fromResource(new CompletedPuzzle(puzzleId, 0, 0, "", 0, false, 0, 0), this);

                        if (puzzle != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("eventName", data.getAction());
                            AppUtility.logAnalyticsEvent(this, "InAppEventsManager", bundle);

                            handleSinglePuzzle(puzzle);
                        } else {
                            dialogShown = false;
                        }
                    } else {
                        dialogShown = false;
                    }
                } else {
                    dialogShown = false;
                }

                DeepLinkData.reset();
            }
        } catch (Exception exp) {
            dialogShown = false;
            AppUtility.logException(exp);
        }

        return dialogShown;
    }

    private boolean showRemoteRewardDialog(String source, int coins, int stars) {
        boolean dialogShown = false;

        // Requires a source, a positive coins + stars total and the shared notification dialog.
        // Positive saves the notification choice and grants the coins after 100 ms without the
        // notification hint; every button dismisses the dialog. Only the coin amount is written
        // into the text.
        if (source != null && (coins + stars) > 0 && notificationDialog != null) {

            String title = getResources().getString(R.string.remote_reward_notification_title);
            String desc = getResources().getString(R.string.remote_reward_notification_desc);
            desc = desc.replace("XX", "<font color=#fad100>XX</font>");
            desc = desc.replace("\n", "<br />");
            desc = desc.replace("XX", String.valueOf(coins));

            notificationDialog.resetDialog();
            notificationDialog.setListener(new NotificationConfirmationDialog.NotificationListener() {
                public void onDismissed() {
                }

                public void onResponse(String button, boolean allowState) {
                    if (notificationDialog != null) {
                        if (button.equalsIgnoreCase("Positive")) {
                            setLocalNotificationsAllowed(allowState);
                            grantCoinsWithDelay(coins, 0, 0, true, 100, false, false);
                        }
                        notificationDialog.dismiss();
                    }
                }
            });
            notificationDialog.showImage(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.showTitle(title);
            notificationDialog.showLocalizedQuestion(desc);
            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
            notificationDialog.showPositiveButton();
            notificationDialog.showNegativeButton();
            notificationDialog.showRewardOption();
            notificationDialog.show();

            dialogShown = true;

            trackClick(25, "reward_granted");
        }

        return dialogShown;
    }

    private boolean showBoosterDialog(String source, int level) {
        boolean dialogShown = false;

        boolean hasActiveRewardBooster = SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false);
        // Offers only a level-1 booster, and only when none is active. Positive saves the
        // notification choice, marks the booster active and plays the received effects after 100
        // ms. Any other button clears both booster flags. The image animation is stopped before
        // dismissal.
        if (source != null && level == 1 && hasActiveRewardBooster == false && notificationDialog != null) {
            String title = getResources().getString(R.string.booster_notification_title);
            String desc = getResources().getString(R.string.booster_notification_desc);

            notificationDialog.resetDialog();
            notificationDialog.setListener(new NotificationConfirmationDialog.NotificationListener() {
                public void onDismissed() {
                }

                public void onResponse(String button, boolean allowState) {
                    if (notificationDialog != null) {
                        if (button.equalsIgnoreCase("Positive")) {
                            setLocalNotificationsAllowed(allowState);
                            SettingManager.getInstance(PuzzleListActivity.this).putValue("hasActiveRewardBooster", "true");
                            scheduleBoosterReceived(100);
                        } else {
                            clearRewardBooster();
                        }
                        notificationDialog.stopImageAnimation();
                        notificationDialog.dismiss();
                    }
                }
            });
            notificationDialog.showImage(R.drawable.rocket_on_off);
            notificationDialog.showTitle(title);
            notificationDialog.showQuestion(desc);
            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.rocket_on_off);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
            notificationDialog.showPositiveButton();
            notificationDialog.showNegativeButton();
            notificationDialog.showRewardOption();
            notificationDialog.startImageAnimation();
            notificationDialog.show();

            dialogShown = true;

            trackClick(25, "reward_granted");
        }

        return dialogShown;
    }

    private boolean showStage1RewardDialog(String source, int coins, int stars) {
        boolean dialogShown = false;

        // Follows the same flow and rules as showRemoteRewardDialog, with the stage-1 title and
        // text.
        if (source != null && (coins + stars) > 0 && notificationDialog != null) {

            String title = getResources().getString(R.string.stage1_notification_title);
            String desc = getResources().getString(R.string.stage1_notification_desc);
            desc = desc.replace("XX", "<font color=#fad100>XX</font>");
            desc = desc.replace("\n", "<br />");
            desc = desc.replace("XX", String.valueOf(coins));

            notificationDialog.resetDialog();
            notificationDialog.setListener(new NotificationConfirmationDialog.NotificationListener() {
                public void onDismissed() {
                }

                public void onResponse(String button, boolean allowState) {
                    if (notificationDialog != null) {
                        if (button.equalsIgnoreCase("Positive")) {
                            setLocalNotificationsAllowed(allowState);
                            grantCoinsWithDelay(coins, 0, 0, true, 100, false, false);
                        }
                        notificationDialog.dismiss();
                    }
                }
            });
            notificationDialog.showImage(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.showTitle(title);
            notificationDialog.showLocalizedQuestion(desc);
            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
            notificationDialog.showPositiveButton();
            notificationDialog.showNegativeButton();
            notificationDialog.showRewardOption();
            notificationDialog.show();

            dialogShown = true;

            trackClick(25, "reward_granted");
        }

        return dialogShown;
    }

    private boolean showStage2RewardDialog(String source, int boosters, int coins, int stars) {
        boolean dialogShown = false;

        // Combines coins and a booster. Positive grants the coins after 100 ms, marks the booster
        // active and plays the booster effects after 450 ms, later than the coins. Other buttons
        // clear both booster flags. The word Booster in the text gets the same highlight as the
        // amount.
        if (source != null && (boosters + coins + stars) > 0) {

            String title = getResources().getString(R.string.stage2_notification_title);
            String desc = getResources().getString(R.string.stage2_notification_desc);
            desc = desc.replace("XX", "<font color=#fad100>XX</font>");
            desc = desc.replace("\n", "<br />");
            desc = desc.replace("XX", String.valueOf(coins));
            desc = desc.replace("Booster", "<font color=#fad100>Booster</font>");

            notificationDialog.resetDialog();
            notificationDialog.setListener(new NotificationConfirmationDialog.NotificationListener() {
                public void onDismissed() {
                }

                public void onResponse(String button, boolean allowState) {
                    if (notificationDialog != null) {
                        if (button.equalsIgnoreCase("Positive")) {
                            setLocalNotificationsAllowed(allowState);
                            grantCoinsWithDelay(coins, 0, 0, true, 100, false, false);
                            SettingManager.getInstance(PuzzleListActivity.this).putValue("hasActiveRewardBooster", "true");
                            scheduleBoosterReceived(450);
                        } else {
                            clearRewardBooster();
                        }
                        notificationDialog.dismiss();
                    }
                }
            });
            notificationDialog.showImage(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.showTitle(title);
            notificationDialog.showLocalizedQuestion(desc);
            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
            notificationDialog.showPositiveButton();
            notificationDialog.showNegativeButton();
            notificationDialog.showRewardOption();
            notificationDialog.show();

            dialogShown = true;

            trackClick(25, "reward_granted");
        }

        return dialogShown;
    }

    private boolean showMessageDialog(String title, String desc) {
        boolean dialogShown = false;

        // Shows a plain message with one OK button placed in the negative slot. An empty title
        // falls back to the info string, but an empty body shows nothing.
        if (title != null && desc != null && desc.length() > 0 && notificationDialog != null) {

            if (title.length() == 0) {
                title = getResources().getString(R.string.info);
            }

            notificationDialog.resetDialog();
            notificationDialog.setListener(new NotificationConfirmationDialog.NotificationListener() {
                public void onDismissed() {
                }

                public void onResponse(String button, boolean allowState) {
                    if (notificationDialog != null) {
                        notificationDialog.dismiss();
                    }
                }
            });
            notificationDialog.showImage(R.drawable.ic_info_white_48dp);
            notificationDialog.showTitle(title);
            notificationDialog.showQuestion(desc);
            notificationDialog.setNegativeButton(R.string.ok_with_space, R.drawable.ic_check_white_48dp);
            notificationDialog.showNegativeButton();
            notificationDialog.hidePositiveButton();
            notificationDialog.show();

            dialogShown = true;
        }

        return dialogShown;
    }

    /**
     * Shows at most one prompt per call, in this priority order: first-run start hint, rate,
     * share, login hint, challenge hint, announcement. Each branch that displays something records
     * its counter or time and returns immediately.
     */
    private void showPeriodicDialogs() {
        try {
            boolean showRateDialog = SettingManager.getInstance(this).getBoolean("askUserToRate", true);
            boolean showShareDialog = SettingManager.getInstance(this).getBoolean("askUserToShare", true);
            int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
            long lastSharedTime = SettingManager.getInstance(this).getLong("LastSharedTime", 0);
            long lastRateTime = SettingManager.getInstance(this).getLong("LastRateTime", 0);
            long lastPeriodicDialogTime = SettingManager.getInstance(this).getLong("lastPeriodicDialogTime", 0);

            // With at most one recorded use and the start hint unseen, the hint is pointed at the
            // first puzzle of the top promo row. It waits 50 ms if that puzzle still shows its
            // loader, otherwise 550 ms, and stays up for 4500 ms.
            if (appUsageCounter <= 1 && layoutManager != null && recyclerView != null && SettingManager.getInstance(this).getBoolean("startPlayingWelcomeHintSeen", false) == false) {
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
                    if (viewHolder instanceof PromoViewHolder) {
                        // items visible on screen
                        PromoViewHolder promoHolder = (PromoViewHolder) viewHolder;
                        PuzzleViewHolder itemHolder = promoHolder.getItemHolder(0);
                        if (itemHolder != null && itemHolder.rootView != null) {
                            long delayMillis = itemHolder.isLoadingVisible() ? 50 : 550;
                            boolean displayed = showStartHint(itemHolder.rootView, delayMillis, 4500L);
                            if (displayed) {
                                SettingManager.getInstance(this).putValue("startPlayingWelcomeHintSeen", String.valueOf(true));
                                return;
                            }
                        }
                    }
                }
            }

            // Rate and share prompts need more than 4 uses and more than 5 hours (18000000 ms)
            // since the last periodic dialog. Example: on use 10 with no rating yet, 10 % 5 == 0
            // picks the rate prompt. On use 14 after an earlier share, 14 % 14 == 0 picks the
            // share prompt.
            if ((new Date().getTime() - lastPeriodicDialogTime) > 18000000L && appUsageCounter > 4) {
                if (showRateDialog && ((appUsageCounter % 5 == 0) && lastRateTime == 0)) {
                    if (periodicRateDialog != null && settingsFragment != null) {
                        SettingManager.getInstance(this).putValue("lastPeriodicDialogTime", String.valueOf(new Date().getTime())); //hint: store it immediately!
                        periodicRateDialog.show();
                    }
                    // Returns even when the dialog or the settings fragment is missing, so the
                    // lower prompts are skipped on that run.
                    return;
                } else if (showShareDialog && (((lastSharedTime == 0) && (appUsageCounter % 7 == 0)) || (lastSharedTime > 0) && (appUsageCounter % 14 == 0))) {
                    if (periodicShareDialog != null && settingsFragment != null) {
                        SettingManager.getInstance(this).putValue("lastPeriodicDialogTime", String.valueOf(new Date().getTime())); //hint: store it immediately!
                        periodicShareDialog.show();
                    }
                    return;
                }
            }

            // login hint
            if (puzzleManager != null && puzzleManager.isAccountReady() == false && (puzzleManager.getCoinCount() > 4500.0 || puzzleManager.hasPendingSync())) {
                int oldCount = SettingManager.getInstance(this).getInt("please_login_hint_count", 0);
                if (oldCount < 3 && (appUsageCounter % 2) == 0) {
                    if (showCoinsHint(150L, 5000L)) {
                        SettingManager.getInstance(this).putValue("please_login_hint_count", String.valueOf(oldCount + 1));
                        return;
                    }
                }
            }

            // challenge hint
            if (puzzleManager != null && appUsageCounter > 5) {
                int coinCount = puzzleManager.getCoinCount();
                int oldCount = SettingManager.getInstance(this).getInt("readyForChallengeHintCount", 0);
                if (oldCount < 3 && (coinCount > 25)) {
                    if (showChallengeHint(450L, 5000L)) {
                        SettingManager.getInstance(this).putValue("readyForChallengeHintCount", String.valueOf(oldCount + 1));
                        return;
                    }
                }
            }

            // The announcement needs more than 10 uses, an even count, the showIosAnnouncement
            // flag, fewer than 2 earlier views, and more than 3 days (259200000 ms) since it last
            // appeared. It also respects the same 5-hour gap as the other periodic prompts.
            if (puzzleManager != null && appUsageCounter > 10 && (new Date().getTime() - lastPeriodicDialogTime) > 18000000L && iosAnnouncementDialog != null && settingsFragment != null) {
                if ((appUsageCounter % 2) == 0) {
                    boolean showIosAnnouncement = SettingManager.getInstance(this).getBoolean("showIosAnnouncement", false);
                    int iosAnnouncementCount = SettingManager.getInstance(this).getInt("seenIosAnnouncementCount", 0);
                    long lastIosAnnouncementTime = SettingManager.getInstance(this).getLong("lastIosAnnouncementTime", 0);
                    if (showIosAnnouncement && iosAnnouncementCount < 2 && ((new Date().getTime() - lastIosAnnouncementTime) > 259200000L)) {
                        SettingManager.getInstance(this).putValue("seenIosAnnouncementCount", String.valueOf(iosAnnouncementCount + 1));
                        SettingManager.getInstance(this).putValue("lastPeriodicDialogTime", String.valueOf(new Date().getTime())); //hint: store it immediately!
                        SettingManager.getInstance(this).putValue("lastIosAnnouncementTime", String.valueOf(new Date().getTime()));
                        iosAnnouncementDialog.show();
                        return;
                    }
                }
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Passes the pack to the category screen as a JSON string, together with the parent section
     * UUID and the group index as paletteColor.
     */
    private void openPuzzlePack(StoreItem puzzle, String parentSectionUUID) {
        Intent intent = new Intent(PuzzleListActivity.this, PuzzleCategoryActivity_ND.class);
        intent.putExtra("PuzzleListSectionItem", puzzle.toJsonString());
        intent.putExtra("parentSectionUUID", parentSectionUUID);
        intent.putExtra("paletteColor", puzzle.getGroupIndex());
        flushStorage();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    private void handleSinglePuzzle(StoreItem item) {
        // Opens the puzzle setup dialog for a free or purchased item. If the reconsent dialog is
        // shown instead, the puzzle is not opened on that tap.
        if ((item.isPurchased(true) || item.getPrice() == 0)) {
            if (!showReconsentDialog()) {
                if (navigationHelper != null) {
                    navigationHelper.setPuzzle(item);
                    navigationHelper.displayDialog();
                }
            }
        }
    }

    private void handleOfferedPuzzle(StoreItem item) {
        // Same flow as handleSinglePuzzle, but for paused games, with no price or purchase check.
        if (item.isGamePaused()) {
            if (!showReconsentDialog()) {
                if (navigationHelper != null) {
                    navigationHelper.setPuzzle(item);
                    navigationHelper.displayDialog();
                }
            }
        }
    }

    private void openPuzzleHistory() {
        Intent intent = new Intent(PuzzleListActivity.this, PuzzleHistoryActivity_ND.class);
        flushStorage();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    private void startActivityDelayed(final Intent intent, final long milliseconds) {
        // After the delay, starts the activity, then calls finishAffinity, which finishes this
        // activity and the ones below it in the task with the same affinity. The setup dialog is
        // made non-cancelable so it cannot be closed during the transition.
        if (intent != null && handler != null) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    flushStorage();
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    ActivityCompat.finishAffinity(PuzzleListActivity.this);
                    if (navigationHelper != null) {
                        navigationHelper.setDialogCancelable(false);
                    }
                }
            }, milliseconds);
        }
    }

    private void showPurchaseDialog(StoreItem item) {
        // Stores the item in purchaseItem for onConfirmed, then asks the purchase dialog to check
        // other puzzles at this price. The dialog is shown only if that check reports true. Every
        // call also shows a toast with the item name.
        if (!item.isPurchased(true) && item.getPrice() > 0 && purchaseDialog != null) {
            purchaseItem = item;
            Toast.makeText(PuzzleListActivity.this, "showPuzzlePurchaseDialog -> " + item.getName(), Toast.LENGTH_SHORT).show();
            purchaseDialog.checkOtherPuzzles(PuzzleListActivity.this, item.getPrice(), R.string.purchase_this_puzzle, false, new ValueCallback() {
                public void onValue(Object parameter) {

                    try {
                        if ((Boolean) parameter == true) {
                            purchaseDialog.show();
                        }
                    } catch (Exception exp) {
                        AppUtility.logException(exp);
                    }
                }
            });
        }
    }

    private void openPuzzleSection(PuzzleCategory section) {
        Intent intent = new Intent(PuzzleListActivity.this, PuzzleSectionActivity_ND.class);
        intent.putExtra("SectionUUID", section.getUuid());
        flushStorage();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    /**
     * Shown only when more than 5 app uses are recorded, the managers and the dialog exist, and
     * AdManager.checkReconsent returns true. The wording depends on reconsentingDialogHintCount:
     * the first text at 0, the second at 1, and the third text with different buttons for any
     * higher count. The count is incremented and the time saved when shown. Returns true so
     * callers do not also open a puzzle.
     */
    private boolean showReconsentDialog() {
        boolean showReconsentDialog = false;

        try {
            int appUsageCounter = SettingManager.getInstance(this).getInt("appUsageCounter", 0);

            if (puzzleManager != null && adManager != null && appUsageCounter > 5 && reconsentDialog != null && adManager.checkReconsent(this)) {
                String title = "";
                String question = "";
                int reconsentingDialogHintCount = SettingManager.getInstance(this).getInt("reconsentingDialogHintCount", 0);
                int negativeButtonTextRes = R.string.no_thanks;
                int positiveButtonTextRes = R.string.reconsent_dialog_positive_button1;

                if (reconsentingDialogHintCount == 0) {
                    title = getResources().getString(R.string.reconsent_dialog_title_1);
                    question = getResources().getString(R.string.reconsent_dialog_body_1);
                    reconsentDialog.setTitleImage(R.drawable.ic_daily_reward_4_48dp);
                } else if (reconsentingDialogHintCount == 1) {
                    // The second showing also sets forceVideosOnOlderDailyPuzzles to true before
                    // the dialog appears.
                    SettingManager.getInstance(this).putValue("forceVideosOnOlderDailyPuzzles", "true");

                    title = getResources().getString(R.string.reconsent_dialog_title_2);
                    question = getResources().getString(R.string.reconsent_dialog_body_2);
                    reconsentDialog.setTitleImage(R.drawable.ic_info_outline_white_48dp);
                } else {
                    title = getResources().getString(R.string.reconsent_dialog_title_3);
                    question = getResources().getString(R.string.reconsent_dialog_body_3);
                    reconsentDialog.setTitleImage(R.drawable.ic_info_outline_white_48dp);
                    positiveButtonTextRes = R.string.continue_with_space;
                    negativeButtonTextRes = R.string.consent_choice_non_personalised_alt;
                }
                reconsentDialog.setPositiveLabels(R.drawable.ic_check_gold_48dp, positiveButtonTextRes);
                reconsentDialog.setNegativeLabels(R.drawable.ic_clear_white_48dp, negativeButtonTextRes);
                reconsentDialog.setQuestionText(question);
                reconsentDialog.setTitleText(title);
                reconsentDialog.show();

                showReconsentDialog = true;

                SettingManager.getInstance(this).putValue("lastReconsentingDialogTime", String.valueOf(new Date().getTime())); //hint: store it immediately!
                SettingManager.getInstance(this).putValue("reconsentingDialogHintCount", String.valueOf(reconsentingDialogHintCount + 1));

                logEvent("cmp_consent_amendment", "show_" + String.valueOf(reconsentingDialogHintCount));
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }

        if (showReconsentDialog) {
            AppUtility.logInfo("PuzzleListActivity", "ReconsentingRequestDialog Needed");
        } else {
            AppUtility.logInfo("PuzzleListActivity", "ReconsentingRequestDialog NOT Needed");
        }

        return showReconsentDialog;
    }

    /**
     * Consumes the active returning reward. The flag is cleared and both the elapsed-realtime and
     * wall-clock offer times are restarted before display. With a rewarded ad ready, the video
     * button offers 150 and the plain button 50, with Cancel hidden. Otherwise the video button is
     * hidden and the plain 50-coin offer is recommended. When showExpiryWarning is false, touching
     * outside cannot cancel the dialog.
     */
    private void showReturningRewardDialog(boolean showExpiryWarning) {
        try {
            if (dailyRewardDialog != null) {

                if (showExpiryWarning == false) {
                    dailyRewardDialog.setCanceledOnTouchOutside(false);
                }

                SettingManager.getInstance(this).putValue("hasActiveReturningReward", String.valueOf(false));
                SettingManager.getInstance(this).putValue("LastReturningRewardOfferTime", String.valueOf(SystemClock.elapsedRealtime()));
                SettingManager.getInstance(this).putValue("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));

                String footer = null;

                if (adManager.canShowRewarded()) {
                    String question = getResources().getString(R.string.daily_reward_message_with_video);
                    // Two placeholders get the colour-span treatment. Example: XX and YY become
                    // <font color=#fad100>50</font> and <font color=#fad100>150</font>, matching
                    // the amounts the Neutral and Positive handlers grant.
                    question = question.replace("XX", "<font color=#fad100>XX</font>");
                    question = question.replace("YY", "<font color=#fad100>YY</font>");
                    question = question.replace("\n", "<br />");
                    question = question.replace("XX", String.valueOf(50));
                    question = question.replace("YY", String.valueOf(150));


                    footer = getResources().getString(R.string.daily_reward_return_interval);
                    String valueToReplace = String.valueOf(PuzzleConfig.getMaxHints(this));
                    footer = footer.replace("XX", valueToReplace);
                    footer = "<font color=#fae85d>" + footer + "</font>";

                    String positiveButton = getResources().getString(R.string.collect_xx);
                    positiveButton = positiveButton.replace("XX", String.valueOf(150));
                    String neutralButton = getResources().getString(R.string.collect_xx);
                    neutralButton = neutralButton.replace("XX", String.valueOf(50));

                    dailyRewardDialog.setPositiveLabel(R.drawable.ic_ad_play_gold_48dp, positiveButton);
                    dailyRewardDialog.setNeutralLabel(R.drawable.ic_one_coin_stacks_alt_48dp, neutralButton);
                    dailyRewardDialog.setNegativeLabels(R.drawable.ic_clear_white_48dp, R.string.cancel);

                    dailyRewardDialog.setQuestionHtml(question);
                    dailyRewardDialog.setFooterHtml(footer);

                    dailyRewardDialog.hideNegativeButtons();
                    dailyRewardDialog.showNeutralButtons();
                    dailyRewardDialog.showPositiveButtons();

                    dailyRewardDialog.applyPositiveRecommendedStyle();
                    dailyRewardDialog.applyNeutralDefaultStyle();

                    logEvent("rewarded_video_stats", "dailyRVideo_ready");
                } else { // only offer plain rewards
                    String question = getResources().getString(R.string.daily_reward_message_no_video);
                    question = question.replace("XX", "<font color=#fad100>XX</font>");
                    question = question.replace("\n", "<br />");
                    question = question.replace("XX", String.valueOf(50));

                    footer = getResources().getString(R.string.daily_reward_return_interval);
                    String valueToReplace = String.valueOf(PuzzleConfig.getMaxHints(this));
                    footer = footer.replace("XX", valueToReplace);
                    footer = "<font color=#fae85d>" + footer + "</font>";

                    dailyRewardDialog.setPositiveLabels(R.drawable.ic_ad_play_gold_48dp, R.string.collect_more_reward);
                    dailyRewardDialog.setNeutralLabels(R.drawable.ic_puzzle_gold_coin_new_48dp, R.string.collect_reward);
                    dailyRewardDialog.setNegativeLabels(R.drawable.ic_clear_white_48dp, R.string.cancel);

                    dailyRewardDialog.setQuestionHtml(question);
                    dailyRewardDialog.setFooterHtml(footer);

                    dailyRewardDialog.hidePositiveButtons();
                    dailyRewardDialog.showNeutralButtons();
                    dailyRewardDialog.showNegativeButtons();

                    dailyRewardDialog.applyNeutralRecommendedStyle();
                    dailyRewardDialog.applyPositiveDefaultStyle();
                }

                // Cleared here so the freshly shown dialog can start a video even if an earlier
                // request never reached a callback.
                rewardVideoInProgress = false;

                dailyRewardDialog.setButtonWeights(3, 4);

                dailyRewardDialog.show();

                trackClick(25, "reward_granted");
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * If the gallery permission was denied earlier, asks again through PermissionHelper with
     * request code 13446 and stops when that returns false. Each crop gets a new random imageUUID,
     * and the screen starts after 300 ms.
     */
    private void openCropImage(String action, int price) {
        if (CropImageActivity_ND.galleryPermissionDenied) {
            if (!PermissionHelper.requestReadStoragePermission(this, 13446)) {
                AppUtility.logInfo("PuzzleListActivity", "StorageReadPermission Missing!");
                return;
            }
        }

        final Intent intent = new Intent(PuzzleListActivity.this, CropImageActivity_ND.class);
        intent.putExtra("imageSource", action);
        intent.putExtra("imageUUID", UUID.randomUUID().toString());
        intent.putExtra("actionPrice", price);

        handler.postDelayed(new Runnable() {
            public void run() {
                flushStorage();
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
            }
        }, 300);

    }

    /**
     * A COIN_REWARD is awarded as if the video had been watched. A PUZZLE_REWARD with an intent
     * opens the play screen through startActivityDelayed, which also finishes this activity. Other
     * types are ignored.
     */
    @Override
    public void onPendingReward(final String rewardType, final Intent intent, final int rewardCoins, final int rewardBoosters, final int rewardStars) {
        AppUtility.logInfo("PuzzleListActivity", "onRewardedVideoPendingReward");
        if (rewardType != null && rewardType.equalsIgnoreCase("COIN_REWARD")) {
            AppUtility.logDebug("PuzzleListActivity", "playRewardVideo -> onPending COIN_REWARD");
            awardCoinsForRewardVideo(rewardCoins, rewardBoosters, rewardStars, true);
        } else if (rewardType != null && rewardType.equalsIgnoreCase("PUZZLE_REWARD") && intent != null) {
            AppUtility.logDebug("PuzzleListActivity", "playRewardVideo -> onPending PUZZLE_REWARD");
            intent.setClass(PuzzleListActivity.this, AppUtility.getPlayActivityClass(PuzzleListActivity.this));
            startActivityDelayed(intent, 300);
        }
    }

    /**
     * Posting through the handler puts the adapter notification on the UI thread, whichever thread
     * the database calls from. Nothing is posted until both the database and the adapter exist.
     */
    @Override
    public void onItemRemoved(String uuid, final int index, int groupSize) {
        try {
            if (puzzleManager != null && adapter != null) {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (AppUtility.isDebugDevice()) {
                                showToast("notifyItemRemoved");
                            }
                            AppUtility.logDebug("PuzzleListActivity", "notifyItemRemoved " + String.valueOf(index));
                            adapter.notifyItemRemoved(index);
                        } catch (Exception exp) {
                            AppUtility.logException(exp);
                        }
                    }
                });
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Sorting runs on a new thread. onDataReset then posts notifyDataSetChanged to the UI thread,
     * and the dialog closes 250 ms after a choice. A null choice only drops the reference without
     * dismissing the dialog.
     */
    public void showSortDialog() {
        sortDialog = new SortSelectionDialog(this, new SortSelectionDialog.SortOrderListener() {
            @Override
            public void onSortOrderSelected(final SortOrder sortOrder) {
                if (sortOrder != null && adapter != null) {
                    Thread dataInitializer = new Thread(new Runnable() {
                        public void run() {
                            try {
                                adapter.sortBy(sortOrder);
                                PuzzleListActivity.this.onDataReset();
                            } catch (Exception exp) {
                                AppUtility.logException(exp);
                            }
                        }
                    });
                    dataInitializer.start();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (sortDialog != null) {
                                sortDialog.dismiss();
                            }
                        }
                    }, 250L);
                } else {
                    sortDialog = null;
                }
            }
        });
        sortDialog.show();
    }

    @Override
    public void onItemAdded(String uuid, final int index, int groupSize) {
        try {
            if (puzzleManager != null && adapter != null) {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (AppUtility.isDebugDevice()) {
                                showToast("notifyItemInserted");
                            }
                            AppUtility.logDebug("PuzzleListActivity", "onSectionAdded " + String.valueOf(index));
                            adapter.notifyItemInserted(index);
                        } catch (Exception exp) {
                            AppUtility.logException(exp);
                        }
                    }
                });
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    @Override
    public void onDeleteTapped(final StoreItem item) {
        // Only deletable items ask for confirmation. Positive removes the puzzle from every list
        // by its UUID, and either outcome clears the dialog field.
        if (item.isDeletable() && puzzleManager != null) {
            if (deletePuzzleDialog == null) {
                deletePuzzleDialog = new ConfirmationDialog(PuzzleListActivity.this, true,
                        new ConfirmationDialog.ResponseListener() {
                            public void onResponse(String button) {
                                if (deletePuzzleDialog != null) {
                                    if (button.equalsIgnoreCase("Positive")) {
                                        puzzleManager.removePuzzleFromAllLists(item.getUuid());
                                    }
                                    deletePuzzleDialog.dismiss();
                                    deletePuzzleDialog = null;
                                }
                            }

                            public void onDismissed() {
                                deletePuzzleDialog = null;
                            }
                        });
            }
            deletePuzzleDialog.setContent(R.string.please_confirm, R.drawable.ic_highlight_off_white_48dp, R.string.agree_to_delete_list_item, R.string.yes_sure, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            deletePuzzleDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // When AppUtility.isDisplaySizeAllowed(true) returns false and the settings fragment
        // exists, back shows an exit confirmation instead of the default handling.
        if (AppUtility.isDisplaySizeAllowed(true) == false && settingsFragment != null) {
            settingsFragment.showExitConfirm(false, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reflows the adapter for the new orientation and then rebinds every row. Nothing happens
     * before the adapter has been built.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (adapter != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                adapter.reflowIfLandscape(this);
            } else {
                adapter.reflowIfPortrait(this);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the screen only when isSplashAllowed returns true. Loading starts 300 ms later with
     * the launch intent's extras, not savedInstanceState, and that bundle is what
     * handleNotificationIntent reads later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSplashAllowed()) {
            setContentView(R.layout.activity_puzzle_list);
            AppUtility.logInfo("PuzzleListActivity", "onCreate");
            super.setTitleTextRes(R.string.app_name);
            super.setTitleIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
            super.setAddCoinsVisibility(View.VISIBLE);

            handler.postDelayed(new Runnable() {
                public void run() {
                    startLoadingData(getIntent().getExtras());
                }
            }, 300L);
        }
    }

    /**
     * Cancels all pending handler work so no delayed runnable touches the destroyed activity. It
     * then saves IntCounterStore to file, detaches from the database and clears cached images.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtility.logInfo("PuzzleListActivity", "onDestroy");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (dataManager != null) {
            dataManager.saveToFile();
            dataManager = null;
        }
        if (adManager != null) {
            adManager = null;
        }
        if (puzzleManager != null) {
            puzzleManager.removeDataListener(this);
            puzzleManager = null;
        }
        flushStorage();
    }

    /**
     * A list older than 12 hours, as judged by isPuzzleListStale, sends the user back to the
     * splash screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isPuzzleListStale()) {
            navigateToSplash();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Two fixed section UUIDs route to the history and daily puzzles screens; every other category
     * opens its section screen.
     */
    @Override
    public void onPuzzleListChanged(PuzzleCategory category) {
        trackClick(50, "button_click");
        String sectionUUID = category.getUuid();
        if (sectionUUID.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")) {
            openPuzzleHistory();
        } else if (sectionUUID.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")) {
            openDailyPuzzles();
        } else {
            openPuzzleSection(category);
        }
    }

    /**
     * Items with sub-items open as packs. Leaf items are checked in order: paused game,
     * call-to-action, free or purchased, and otherwise the purchase dialog. A paused game
     * therefore wins even when a call-to-action is set.
     */
    @Override
    public void onItemTapped(final StoreItem item, String parentSectionUUID) {
        if (item.getSubItems().size() == 0) {
            if (item.isGamePaused()) {
                handleOfferedPuzzle(item);
            } else if (item.getCallToAction().length() > 0) {
                handleSpecialPuzzleAction(item);
            } else if (item.isPurchased(true) || item.getPrice() == 0) {
                handleSinglePuzzle(item);
            } else {
                showPurchaseDialog(item);
            }
        } else {
            openPuzzlePack(item, parentSectionUUID);
        }
    }

    /**
     * Same posting pattern as onItemRemoved, refreshing only the changed position.
     */
    @Override
    public void onItemUpdated(String uuid, final int index, int groupSize) {
        try {
            if (puzzleManager != null && adapter != null) {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (AppUtility.isDebugDevice()) {
                                showToast("notifyItemChanged");
                            }
                            AppUtility.logDebug("PuzzleListActivity", "onSectionChanged " + String.valueOf(index));
                            adapter.notifyItemChanged(index);
                        } catch (Exception exp) {
                            AppUtility.logException(exp);
                        }
                    }
                });
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }

    /**
     * Rebinds the whole list on the UI thread. showSortDialog also calls this from its background
     * thread after re-sorting.
     */
    @Override
    public void onDataReset() {
        try {
            if (puzzleManager != null && adapter != null) {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (AppUtility.isDebugDevice()) {
                                showToast("notifyDataSetChanged");
                            }
                            AppUtility.logDebug("PuzzleListActivity", "onMajorChange");
                            adapter.notifyDataSetChanged();
                        } catch (Exception exp) {
                            AppUtility.logException(exp);
                        }
                    }
                });
            }
        } catch (Exception exp) {
            AppUtility.logException(exp);
        }
    }
}
