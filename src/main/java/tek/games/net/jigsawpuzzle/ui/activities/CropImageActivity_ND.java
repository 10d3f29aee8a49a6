/*
 * Lets the user build a jigsaw puzzle from their own picture: it gets an image from the gallery
 * picker or the camera, lets them rotate, flip and zoom it in a cropper view, and after a coin
 * purchase saves the crop as a new puzzle and opens it. Control runs from onCreate through
 * handleImageSource, which binds the views and dialogs and then starts the image source. The image
 * comes back either in the gallery callback or in onActivityResult, and both end in loadImageUri.
 * The select button leads to the coin dialog, whose confirmation calls cropAndBuildPuzzle; that
 * schedules ReadyToPlayRunnable, and the puzzle dialog's intent is launched by
 * launchActivityDelayed. The busy flag is shared by the rotate and flip buttons, and the two
 * dialog fields are filled in later by asynchronous callbacks.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.base.GameActivityBase;
import app.data.PuzzleListDatabase;
import app.data.StoreItem;
import app.dialogs.CoinPurchaseDialog;
import app.dialogs.PuzzleDialogHost;
import app.util.AppUtility;

import com.wang.avi.AVLoadingIndicatorView;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.imageCropper.CropperImageView;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class CropImageActivity_ND extends GameActivityBase {
    private static final String TAG = "CropImageActivity";

    /**
     * Set to true only when the gallery picker throws a SecurityException, just before the
     * activity finishes. It is static, so the value outlives this instance, and this class never
     * resets it.
     */
    public static boolean galleryPermissionDenied = false;

    /**
     * Created on the thread that builds the activity and shared by the delayed launch and the
     * layout refresh; onDestroy clears everything still queued on it.
     */
    private final Handler handler = new Handler();
    private CropperImageView cropperImageView;
    private CompositeButton selectButton, cancelButton, rotateCwButton, rotateCcwButton, zoomInButton, zoomOutButton, cancelAltButton, horizontalFlipButton, verticalFlipButton;
    /**
     * Package-private, like the next three fields, because ReadyToPlayRunnable changes these views
     * directly.
     */
    CompositeButton playNowButton;
    RelativeLayout prePurchaseButtonHolder, postPurchaseButtonHolder;
    private LabelView priceLabel;
    LinearLayout categoryPriceHolder;
    /**
     * Both dialog fields are null until the callbacks registered in setupDialogs hand over the
     * open dialog, which is why most uses check for null first.
     */
    private CoinPurchaseDialog coinPurchaseDialog;
    private PuzzleDialogHost configurationDialog;
    /**
     * Lets only one rotate or flip run at a time across all four buttons; each operation clears it
     * in its completion callback. Zoom ignores it.
     */
    private boolean busy = false;
    private AVLoadingIndicatorView loadingIndicator2;

    /**
     * Missing extras fall back to a gallery source, a fresh random UUID and a price of 55. Any
     * source other than "galleryCrop" (case ignored) is treated as the camera.
     */
    private void handleImageSource(Bundle extras) {
        try {
            String imageSource = extras.getString("imageSource", "galleryCrop");
            String imageUuid = extras.getString("imageUUID", UUID.randomUUID().toString());
            int actionPrice = extras.getInt("actionPrice", 55);
            // Views and dialogs are bound before either source is started, so cropperImageView
            // exists by the time an image comes back.
            bindViews(imageUuid, actionPrice);
            if (imageSource.equalsIgnoreCase("galleryCrop")) {
                try {
                    // Registration happens while onCreate is running, which the Activity Result
                    // API requires because it refuses new registrations once the activity has
                    // started. GetContent delivers a null Uri when the user backs out, and
                    // onGalleryImagePicked handles that case.
                    registerForActivityResult(new ActivityResultContracts.GetContent(), result -> {
                        // Handle the returned Uri
                        onGalleryImagePicked(result);
                    }).launch("image/*");

                    Bundle bundle = new Bundle();
                    bundle.putString("source", "gallery");
                    AppUtility.logAnalyticsEvent(getApplicationContext(), "build_puzzle", bundle);
                } catch (SecurityException ex) {
                    // Records the refusal in the static flag, then leaves the screen.
                    galleryPermissionDenied = true;
                    finish();
                }

            } else {
                Bundle bundle = new Bundle();
                bundle.putString("source", "camera");
                AppUtility.logAnalyticsEvent(getApplicationContext(), "build_puzzle", bundle);
                // The capture file lives in external storage, so the camera is only started when
                // that storage is mounted.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // The camera app writes the full-size photo to this Uri. onActivityResult
                    // later rebuilds the same Uri for request code 45236 instead of reading any
                    // data from the returned intent.
                    Uri imageUri = createImageUri();
                    if (imageUri != null) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, 45236);
                    } else {
                        // A null Uri means no file path could be formed, so the camera flow cannot
                        // continue.
                        finish();
                    }
                } else {
                    String msg = "Storage error, SD card is unavailable!";
                    AppUtility.logDebug(TAG, msg);
                    showToast(msg);
                    finish();
                }
            }
        } catch (Exception ex) {
            // Any other failure while setting up the source is logged and closes the screen.
            AppUtility.logException(ex);
            finish();
        }
    }

    /**
     * Called by ReadyToPlayRunnable and PlayNowClickListener. It needs configurationDialog to have
     * been assigned by the OpenCallback in setupDialogs.
     */
    final void showPuzzleInDialog(StoreItem puzzle) {
        configurationDialog.setPuzzle(puzzle);
        configurationDialog.displayDialog();
    }

    /**
     * Opens both dialog hosts. Their instances come back through the OpenCallback and
     * ConfirmCallback and are stored in the fields. imageUuid is captured so that a confirmed
     * purchase saves under the same name.
     */
    private void setupDialogs(final String imageUuid) {
        PuzzleDialogHost.show(this, new PuzzleDialogHost.ActionListener() {
            @Override
            public void onIntent(Intent intent) {
                AppUtility.logInfo(TAG, "onConfigurationSelected");
                // The host supplies the intent and this code only chooses its target. With
                // showInterstitial set it goes to the interstitial after 150 ms, otherwise to the
                // play activity after 300 ms.
                boolean v = intent.getBooleanExtra("showInterstitial", false);
                if (v) {
                    intent.setClass(CropImageActivity_ND.this, TransientInterstitialActivity.class);
                    launchActivityDelayed(intent, 150);
                } else {
                    intent.setClass(CropImageActivity_ND.this, AppUtility.getPlayActivityClass(CropImageActivity_ND.this));
                    launchActivityDelayed(intent, 300);
                }
            }

            @Override
            public void onDismiss() {
            }
        }, new PuzzleDialogHost.OpenCallback() {
            @Override
            public void onOpened(PuzzleDialogHost host) {
                configurationDialog = host;
            }
        });

        CoinPurchaseDialog.show(this, new CoinPurchaseDialog.DialogListener() {
            @Override
            public void onNotEnoughCoins() {
                // Opens the in-app coin purchase before closing this dialog.
                if (coinPurchaseDialog != null) {
                    openInAppPurchase(false);
                    coinPurchaseDialog.dismiss();
                }
            }

            @Override
            public void onRefused() {
                if (coinPurchaseDialog != null) {
                    coinPurchaseDialog.dismiss();
                }
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onConfirmed(StoreItem puzzle, int cost) {
                // The cost reported by the dialog is the amount charged, and only once the crop
                // has been saved successfully.
                cropAndBuildPuzzle(imageUuid, cost);
            }

            @Override
            public void onOtherPuzzles(ArrayList list) {
                if (coinPurchaseDialog != null) {
                    coinPurchaseDialog.dismiss();
                }
            }
        }, new CoinPurchaseDialog.ConfirmCallback() {
            @Override
            public void onAccepted(CoinPurchaseDialog dialog) {
                coinPurchaseDialog = dialog;
            }
        });
    }

    /**
     * Looks up every view, wires the buttons, shows the price and then opens the dialogs. Any
     * exception here closes the screen. The pre-purchase buttons start visible and the
     * post-purchase ones hidden until ReadyToPlayRunnable swaps them.
     */
    private void bindViews(String imageUuid, final int actionPrice) {
        try {
            cropperImageView = findViewById(tek.games.net.jigsawpuzzle.R.id.cropperView);
            selectButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnSelect);
            cancelButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnCancel);
            rotateCwButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnRotateCW);
            rotateCcwButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnRotateCCW);
            zoomInButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnZoomIn);
            zoomOutButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnZoomOut);
            playNowButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnPlayNow);
            cancelAltButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnCancelAlt);
            horizontalFlipButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnHorizontalFlip);
            verticalFlipButton = findViewById(tek.games.net.jigsawpuzzle.R.id.btnVerticalFlip);
            priceLabel = findViewById(tek.games.net.jigsawpuzzle.R.id.txtCategoryPriceTag);
            categoryPriceHolder = findViewById(tek.games.net.jigsawpuzzle.R.id.pnlCategoryPriceHolder);
            postPurchaseButtonHolder = findViewById(tek.games.net.jigsawpuzzle.R.id.pnlPostPurchaseButtonHolder);
            prePurchaseButtonHolder = findViewById(tek.games.net.jigsawpuzzle.R.id.pnlPrePurchaseButtonHolder);
            postPurchaseButtonHolder.setVisibility(View.GONE);
            prePurchaseButtonHolder.setVisibility(View.VISIBLE);

            loadingIndicator2 = findViewById(tek.games.net.jigsawpuzzle.R.id.loadingIndicator);
            // Starts hidden. It is shown for rotate, flip and crop saving.
            loadingIndicator2.hide();

            // The rotate and flip handlers share one pattern: skip while busy, disable the button,
            // show the spinner, and undo all three in the cropper's callback. If a callback never
            // fired, every rotate and flip button would stay locked.
            rotateCwButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) return;
                    trackClick(25, "button_click");
                    busy = true;
                    rotateCwButton.setClickable(false);
                    loadingIndicator2.smoothToShow();
                    cropperImageView.rotateClockwise(new ValueCallback() {
                        @Override
                        public void onValue(Object obj) {
                            loadingIndicator2.smoothToHide();
                            rotateCwButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            rotateCcwButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) return;
                    trackClick(25, "button_click");
                    busy = true;
                    rotateCcwButton.setClickable(false);
                    loadingIndicator2.smoothToShow();
                    cropperImageView.rotateCounterClockwise(new ValueCallback() {
                        @Override
                        public void onValue(Object obj) {
                            loadingIndicator2.smoothToHide();
                            rotateCcwButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            horizontalFlipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) return;
                    trackClick(25, "button_click");
                    busy = true;
                    horizontalFlipButton.setClickable(false);
                    loadingIndicator2.smoothToShow();
                    cropperImageView.flipHorizontally(new ValueCallback() {
                        @Override
                        public void onValue(Object obj) {
                            loadingIndicator2.smoothToHide();
                            horizontalFlipButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            verticalFlipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) return;
                    trackClick(25, "button_click");
                    busy = true;
                    verticalFlipButton.setClickable(false);
                    loadingIndicator2.smoothToShow();
                    cropperImageView.flipVertically(new ValueCallback() {
                        @Override
                        public void onValue(Object obj) {
                            loadingIndicator2.smoothToHide();
                            verticalFlipButton.setClickable(true);
                            busy = false;
                        }
                    });
                }
            });

            // Zoom runs at once with no callback, so it neither checks nor sets busy.
            zoomInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackClick(25, "button_click");
                    cropperImageView.zoomIn();
                }
            });

            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackClick(25, "button_click");
                    cropperImageView.zoomOut();
                }
            });

            // Asks the coin dialog to check the price before showing it. This relies on
            // coinPurchaseDialog having already been assigned through the ConfirmCallback.
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    coinPurchaseDialog.checkOtherPuzzles(CropImageActivity_ND.this, actionPrice, tek.games.net.jigsawpuzzle.R.string.build_this_puzzle, false, new ValueCallback() {
                        @Override
                        public void onValue(Object ok) {
                            try {
                                // The callback value is cast to boolean. A null or non-Boolean
                                // value throws here and is only logged by the catch below.
                                if ((boolean) ok) {
                                    // The analytics event is sent only when the dialog is actually
                                    // shown, recording the price and the action name.
                                    coinPurchaseDialog.show();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("count", actionPrice);
                                    bundle.putString("action", "own_puzzle_build");
                                    AppUtility.logAnalyticsEvent(getApplicationContext(), "coin_purchase", bundle);
                                }
                            } catch (Exception ex) {
                                AppUtility.logException(ex);
                            }
                        }
                    });
                }
            });

            // Both cancel buttons just finish. onDestroy deletes the camera file and releases the
            // image.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackClick(25, "button_click");
                    finish();
                }
            });

            cancelAltButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackClick(25, "button_click");
                    finish();
                }
            });

            // A positive price shows the tag, for example the default 55 appears as "55". Zero or
            // a negative price hides it.
            if (actionPrice > 0) {
                priceLabel.setText(String.valueOf(actionPrice));
                categoryPriceHolder.setVisibility(View.VISIBLE);
            } else {
                categoryPriceHolder.setVisibility(View.GONE);
            }
            setupDialogs(imageUuid);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * The null check covers onDestroy running before bindViews ever set the view, for example when
     * onCreate returned early or finished for missing extras.
     */
    private void recycleCropperImage() {
        if (cropperImageView != null) {
            cropperImageView.releaseImage();
        }
    }

    /**
     * Saves the crop as <puzzle images dir>/<imageUuid>.jpg. The size limit is 720, raised to 1440
     * when AppUtility.getMemoryClass2 reports more than 64; for example, 128 gives 1440 and
     * exactly 64 stays at 720.
     */
    private void cropAndBuildPuzzle(String imageUuid, int price) {
        try {
            final String imagePath = AppUtility.getPuzzleImagesDir(this) + "/" + imageUuid + ".jpg";

            int maxPhotoSize = 720;
            int memClass = AppUtility.getMemoryClass2(this);

            if (memClass > 64) {
                maxPhotoSize = 1440;
            }
            loadingIndicator2.smoothToShow();

            // Saving is asynchronous, and the callback gets a boolean success flag. Coins are
            // spent only when saving succeeds and a StoreItem is built. Every failure path just
            // closes the coin dialog and shows a toast.
            cropperImageView.saveCroppedImage(imagePath, maxPhotoSize, 550, new ValueCallback() {
                @Override
                public void onValue(Object obj) {
                    boolean complete = (boolean) obj;
                    if (complete) {
                        try {
                            // The current date, formatted in the default locale, is passed as the
                            // first argument, together with the same UUID and file path used for
                            // the save.
                            StoreItem puzzle = StoreItem.fromFile(DateFormat.getDateInstance().format(new Date()), imageUuid, imagePath, true);
                            if (puzzle != null) {
                                // The puzzle is added to the user-made list before the coins are
                                // deducted, and both go through the database instance that
                                // initInstance returns.
                                PuzzleListDatabase.initInstance(CropImageActivity_ND.this).addToMadeByUserList(puzzle);
                                PuzzleListDatabase.initInstance(CropImageActivity_ND.this).spendCoins(price);
                                refreshCoins(true);
                                if (coinPurchaseDialog != null) {
                                    coinPurchaseDialog.dismissWithAnimation(false);
                                }
                                trackClick(50, "own_puzzle_built");
                                // Flare size is taken from the price: above 1000 gives 60, above
                                // 100 gives 45, anything else 25. For example, 55 gives 25, 500
                                // gives 45 and 1500 gives 60.
                                final int flareSize = price > 1000 ? 60 : price > 100 ? 45 : 25;
                                burstCoinFlares(cropperImageView, flareSize, 700, true);
                                openPuzzleAfterDelay(puzzle, 1000);
                            } else {
                                if (coinPurchaseDialog != null) {
                                    coinPurchaseDialog.dismissWithAnimation(false);
                                }
                                final String msg = "Unexpected error, we were unable to finalise your puzzle! Please try again or alternatively contact support for help.";
                                AppUtility.logDebug(TAG, msg);
                                showToast(msg);
                            }
                        } catch (Exception ex) {
                            AppUtility.logException(ex);
                            if (coinPurchaseDialog != null) {
                                coinPurchaseDialog.dismissWithAnimation(false);
                            }
                            final String msg = "Unexpected error, we were unable to build your puzzle! Please try again or alternatively contact support for help.";
                            AppUtility.logDebug(TAG, msg);
                            showToast(msg);
                        }
                    } else {
                        if (coinPurchaseDialog != null) {
                            coinPurchaseDialog.dismissWithAnimation(false);
                        }
                        final String msg = "Unexpected error, we were unable to resize and process your photo! Please try again or alternatively contact support for help.";
                        AppUtility.logDebug(TAG, msg);
                        showToast(msg);
                    }
                    // Runs after every branch, so the spinner shown at the start of this method is
                    // always hidden again.
                    loadingIndicator2.smoothToHide();
                }
            });
        } catch (Exception e) {
            // Exceptions thrown before the save starts are only logged. The activity stays open
            // and no coins are spent.
            AppUtility.logInfo(TAG, e.getMessage());
        }
    }

    /**
     * Builds <pictures dir>/<imageUUID>.jpg. The directory is the first non-null of the app's own
     * external pictures folder, the public pictures folder and the external storage root. It
     * returns null when there are no extras, no directory or an exception.
     */
    private String getImageFilePath() {
        try {
            Bundle extras = getIntent().getExtras();
            String result = null;
            if (extras != null) {
                String imageUuid = extras.getString("imageUUID", UUID.randomUUID().toString());
                File tmpPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (tmpPath == null) {
                    tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                }
                if (tmpPath == null) {
                    tmpPath = Environment.getExternalStorageDirectory();
                }
                if (tmpPath != null) {
                    result = tmpPath.toString() + "/" + imageUuid + ".jpg";
                }
            }
            return result;
        } catch (Exception ex) {
            AppUtility.logException(ex);
            return null;
        }
    }

    private Uri createImageUri() {
        String path = getImageFilePath();
        if (path != null) {
            // The authority string must match the FileProvider declared for the app, and
            // getUriForFile throws if the path lies outside that provider's configured paths.
            return FileProvider.getUriForFile(this, "tek.games.net.jigsawpuzzle.provider", new File(path));
        } else {
            return null;
        }
    }

    private void onGalleryImagePicked(Uri returnUri) {
        // A null Uri means the picker was cancelled, so the screen closes.
        if (returnUri != null) {
            if (!loadImageUri(returnUri)) {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Load user image in to the cropper view.
     *
     * @param returnUri URI of the image to load
     */
    private boolean loadImageUri(Uri returnUri) {
        if (returnUri != null) {
            // AppUtility.getLayoutSizes returns width at index 0 and height at index 1. These are
            // given to the cropper before the image is set.
            int[] layoutSizes = AppUtility.getLayoutSizes(this);
            int w = layoutSizes[0];
            int h = layoutSizes[1];
            cropperImageView.setLayoutSize(w, h);
            cropperImageView.setImageUri(returnUri);
            return true;
        } else {
            return false;
        }
    }

    private void openPuzzleAfterDelay(StoreItem puzzle, int delay) {
        // Uses a new Handler instead of the handler field, so the removeCallbacksAndMessages call
        // in onDestroy does not reach this runnable.
        new Handler().postDelayed(new ReadyToPlayRunnable(this, puzzle), delay);
    }

    /**
     * Launch a different activity from within a Runnable. Input
     * intent must target the class to be launched proper.
     *
     * @param intent Intent to launch
     * @param delay  Launch delay - set to zero to launch
     *               straight away or higher than zero (in ms) to
     *               launch later
     */
    private void launchActivityDelayed(final Intent intent, long delay) {

        // The handler field is final and always set, so in practice only a null intent skips the
        // launch.
        if (intent != null && handler != null) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Releases the cropper image, starts the target with the slide animation, then
                    // finishAffinity closes this activity and the ones below it in the task. Last,
                    // the configuration dialog is made non-cancelable.
                    recycleCropperImage();
                    startActivity(intent);
                    overridePendingTransition(tek.games.net.jigsawpuzzle.R.anim.activity_slide_to_left, tek.games.net.jigsawpuzzle.R.anim.activity_leave_to_left);
                    ActivityCompat.finishAffinity(CropImageActivity_ND.this);
                    configurationDialog.setDialogCancelable(false);
                }
            }, delay);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        try {
            // Any result other than RESULT_OK, such as the user cancelling, closes the screen.
            if (resultCode == RESULT_OK) {
                if (requestCode == 24186) {
                    if (imageReturnedIntent != null) {
                        if (!loadImageUri(imageReturnedIntent.getData())) {
                            finish();
                        }
                    } else {
                        finish();
                    }
                } else if (requestCode == 45236) {
                    // For the camera request the photo is read back from the file Uri passed as
                    // EXTRA_OUTPUT, rebuilt through createImageUri.
                    if (!loadImageUri(createImageUri())) {
                        finish();
                    }
                }
            } else {
                finish();
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (prePurchaseButtonHolder != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) prePurchaseButtonHolder.getLayoutParams();
                // The holder height is re-read from resources, so the value for the new
                // configuration is applied.
                int h = (int) getResources().getDimension(tek.games.net.jigsawpuzzle.R.dimen.crop_image_activity_button_holder_height);
                layoutParams.height = h;
                prePurchaseButtonHolder.setLayoutParams(layoutParams);
                // The cropper refresh is posted 100 ms later, after the layout request made by
                // setLayoutParams.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cropperImageView.refreshLayout();
                    }
                }, 100);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips setContentView and handleImageSource, so no views are ever bound.
        if (!isSplashAllowed()) return;
        setContentView(R.layout.activity_crop_image_nd);

        super.setTitleTextRes(R.string.build_your_own);
        super.setTitleIcon(R.drawable.ic_bookmark_border_white_48dp);
        super.setBackStackVisibility(View.VISIBLE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            handleImageSource(extras);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Deletes the camera's capture file, whose path is rebuilt from the extras. The image is
        // released before super.onDestroy, and queued callbacks on the shared handler are cleared
        // afterwards.
        AppUtility.deleteFileOrFolder(getImageFilePath());
        recycleCropperImage();
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
