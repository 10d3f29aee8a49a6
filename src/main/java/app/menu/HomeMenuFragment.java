package app.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.SoundManager;
import app.base.GameActivityBase;
import app.data.PuzzleListDatabase;
import app.dialogs.ConfirmationDialog;
import host.AlternateHostActivity;
import app.menu.items.MenuActionListener;
import app.menu.items.MenuAdapter;
import app.menu.items.MenuItem;
import app.menu.items.MenuItemListener;
import app.menu.items.MenuItemType;
import app.util.AppUtility;
import app.util.DeviceInfo;
import app.util.SettingManager;
import app.util.UserAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;

public class HomeMenuFragment extends Fragment implements MenuItemListener {
    private final Handler handler = new Handler();
    private boolean ghostImageOn = false;
    private MenuActionListener listener;
    private boolean inGame = false;
    private ConfirmationDialog exitDialog;
    private ConfirmationDialog rateDialog;

    private MenuLayout menuLayout;
    private RecyclerView menuItems;
    private MenuAdapter adapter;
    private boolean previewImageOn = false;

    public HomeMenuFragment() {
        // Required empty public constructor
    }


    private void onTutorialItem() {
        logEvent("common_menu", "ITEM_TUTORIAL");
        notifyMenuAction(MenuItemType.TUTORIAL, false);
    }

    private void onAutoPlayItem() {
        notifyMenuAction(MenuItemType.AUTO_PLAY, false);
    }

    private void onBackgroundItem() {
        logEvent("common_menu", "BACKGROUND_IMAGE");
        notifyMenuAction(MenuItemType.BACKGROUND_IMAGE, false);
    }

    private void notifyMenuAction(MenuItemType action, boolean immediate) {
        if (listener != null) {
            if (!immediate)
                trackDelayedEvent(50, "button_click");

            listener.onMenuItemSelected(action);
        }
    }

    private void onContactItem() {
        logEvent("common_menu", "ITEM_CONTACT");
        sendSupportEmail(R.string.contact_email_subject);
    }

    private void onFaqItem() {
        logEvent("common_menu", "ITEM_FAQ");
        openLink(R.string.app_faq_link);
    }

    private void sendSupportEmail(int stringId) {
        String contactEmail = getResources().getString(R.string.support_email_to);
        String mailSubject = getResources().getString(stringId);
        String body = getResources().getString(R.string.support_email_body) + "\n\n";
        String deviceInfo = " (" + buildDeviceInfo() + ")";
        mailSubject += deviceInfo;

        Uri attachment = null;
        if (AppUtility.isLoggingEnabled())
            attachment = createLogFileUri();

        Intent sendEmail = new Intent(Intent.ACTION_SENDTO);
        sendEmail.setData(Uri.parse("mailto:")); // only email apps should handle this

        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{contactEmail});
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        sendEmail.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            List<ResolveInfo> possibleEmailApps = getActivity().getPackageManager().
                    queryIntentActivities(sendEmail, 0);

            if (possibleEmailApps.size() != 0) {
                String packageName = "";
                String className = "";

                // First priority: open Gmail if installed
                for (ResolveInfo resInfo : possibleEmailApps) {
                    if (resInfo.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                        packageName = resInfo.activityInfo.packageName;
                        className = resInfo.activityInfo.name;
                        break;
                    }
                }

                // Second priority: open any other email app if available
                if (packageName.length() == 0) {
                    for (ResolveInfo resInfo : possibleEmailApps) {
                        if (resInfo.activityInfo.packageName.toLowerCase().indexOf("mail") > -1) {
                            packageName = resInfo.activityInfo.packageName;
                            className = resInfo.activityInfo.name;
                            break;
                        }
                    }
                }

                // If we actually found an email app, connect the Intent
                if (packageName.length() > 0) {
                    sendEmail.setComponent(new ComponentName(packageName, className));
                    if (attachment != null)
                        sendEmail.putExtra(Intent.EXTRA_STREAM, attachment);
                }
            } else {
                showMessage("No Email app found!", false);
            }

            sendEmail.setAction(Intent.ACTION_SEND);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                sendEmail.setType("message/rfc822");

            if (sendEmail.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(sendEmail);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }

        logEvent("common_menu", "feedback_open");
    }

    private void toggleGhostImage() {
        ghostImageOn = !ghostImageOn;
        notifyMenuAction(MenuItemType.GHOST_IMAGE, false);
    }

    private void onHintItem() {
        notifyMenuAction(MenuItemType.HINT, false);
    }

    private void toggleMagicZoom() {
        boolean magicZoomOn = !SettingManager.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true);
        SettingManager.getInstance(getContext()).putValue("isInGameMagicZoomOn", String.valueOf(magicZoomOn));
        notifyMenuAction(MenuItemType.MAGIC_ZOOM, false);
    }

    private void onMusicItem() {
        logEvent("common_menu", "MUSIC_SOUND");
        notifyMenuAction(MenuItemType.MUSIC_SOUND, false);
    }

    private void togglePreviewImage() {
        previewImageOn = !previewImageOn;
        notifyMenuAction(MenuItemType.PREVIEW_IMAGE, false);
    }

    private void onScatterItem() {
        notifyMenuAction(MenuItemType.SCATTER, false);
    }

    private void onSupportItem() {
        logEvent("common_menu", "ITEM_SUPPORT");
        sendSupportEmail(R.string.support_email_subject);
    }

    private void onSweepItem() {
        notifyMenuAction(MenuItemType.SWEEP, false);
    }

    private void openLink(int linkId) {
        try {
            String faqLink = getResources().getString(linkId);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(faqLink));
            startActivity(intent);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    private void trackDelayedEvent(long delay, String eventName) {
        SoundManager.getInstance(getContext()).playEffect(eventName, delay);
    }

    private void showMessage(String message, boolean durationIsLong) {
        if (isMainThread()) {
            showToast(message, durationIsLong);

        } else {
            Activity activity = getActivity();
            Runnable uiThreadUpdate = new Runnable() {
                public void run() {
                    // Keep it simple and do only simple updates on UI
                    showToast(message, durationIsLong);
                }
            };
            activity.runOnUiThread(uiThreadUpdate);
        }
    }

    private void logEvent(String category, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        AppUtility.logAnalyticsEvent(getContext(), category, bundle);
    }

    private void setupViews(View rootView) {
        menuLayout = rootView.findViewById(R.id.menuLayout);
        menuItems = rootView.findViewById(R.id.menuItemsList);
        GridLayoutManager gridLayout = new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
        menuItems.setLayoutManager(gridLayout);
        menuItems.setHasFixedSize(true);
        ArrayList<MenuItem> items = buildMenuItems();
        adapter = new MenuAdapter(items, getContext(), this);
        menuItems.setAdapter(adapter);
    }

    private void openRateStore() {
        SettingManager.getInstance(getContext()).putValue("LastRateTime", String.valueOf(new Date().getTime()));
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }

        logEvent("common_menu", "rate_open");
    }

    private void showToast(String text, boolean durationIsLong) {
        if (text != null && text.length() > 0) {
            if (getActivity() instanceof GameActivityBase) {
                ((GameActivityBase) getActivity()).showToastOnUi(text, durationIsLong ? 5000 : 4000);
            } else if (getActivity() instanceof AlternateHostActivity) {
                ((AlternateHostActivity) getActivity()).showToastOnUi(text, durationIsLong ? 5000 : 4000);
            } else {
                Toast.makeText(getContext(), text, durationIsLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    private String getUserName() {
        String user = "";
        if (isLoggedIn()) {
            UserAccount account = PuzzleListDatabase.getInstance().getAccount();
            if (account != null)
                user = account.getDisplayName();
        }

        return user;
    }

    private String buildDebugInfo() {
        String localInfo = "";
        try {
            DeviceInfo info = new DeviceInfo(getContext());
            localInfo += "";
            localInfo += "--------------------------------";

            localInfo += "\nDo not edit or delete the following information,";
            localInfo += "\n" + info.getDeviceManufacturer();
            localInfo += ", " + info.getDeviceModel();
            localInfo += ", " + info.getOsVersion();
            localInfo += "\n" + info.getAppVersionName();
            localInfo += "\n" + info.getNetworkOperator();
            localInfo += ", " + info.getDeviceCountry();
            localInfo += ", " + info.getActiveNetworkDevice();
            localInfo += "\n" + isLoggedIn() + " " + getUserName();
            localInfo += "\n" + getSessionInfo();
            localInfo += "\n--------------------------------";

            localInfo += "\n";
        } catch (Exception e) {
            AppUtility.logException(e);
        }

        return localInfo;
    }

    private String buildDeviceInfo() {
        String localInfo = "";
        try {
            DeviceInfo info = new DeviceInfo(getContext());

            localInfo = info.getDeviceCountry();
            localInfo += ", " + info.getDeviceModel();
            localInfo += ", " + info.getOsVersion();
            localInfo += ", " + info.getAppVersionName();

        } catch (Exception e) {
            AppUtility.logException(e);
        }

        return localInfo;
    }

    private Uri createLogFileUri() {
        Uri attachment = null;

        try {
            String userName = String.valueOf(new Date().getTime());
            String fileName = userName + ".log";
            String localInfo = buildDebugInfo() + "\n\n" + AppUtility.getDiagnosticsLog();
            String info = AppUtility.encryptData("EXTRA_TEXT", localInfo);

            // build a new log file and add it to attachment
            File logDir = new File(getContext().getFilesDir() + "/logs");
            if (!logDir.exists())
                logDir.mkdir();

            File logFile = new File(logDir.getAbsolutePath(), fileName);
            FileOutputStream stream = new FileOutputStream(logFile);

            stream.write(info.getBytes());
            stream.close();

            // Get the URI for output file and add attachment
            attachment = FileProvider.getUriForFile(getContext(), "tek.games.net.jigsawpuzzle.provider", logFile);

        } catch (Exception e) {
            AppUtility.logException(e);
        }

        return attachment;
    }

    private ArrayList<MenuItem> buildMenuItems() {
        boolean magicEnabled = SettingManager.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true);
        int hintsAvailable = SettingManager.getInstance(getContext()).getInt("availablePieceLocationHints", 0);
        hintsAvailable = hintsAvailable < 0 ? 0 : hintsAvailable;
        String hints = String.valueOf(hintsAvailable);
        ArrayList<MenuItem> items = new ArrayList<>();

        items.add(new MenuItem(MenuItemType.HOME, R.string.home, R.drawable.ic_home_white_48dp));
        items.add(new MenuItem(MenuItemType.BACKGROUND_IMAGE, R.string.select_puzzle_board_background, R.drawable.ic_style_white_48dp));
        items.add(new MenuItem(MenuItemType.GHOST_IMAGE, R.string.ghost_image_on, R.drawable.ic_wallpaper_white_48dp,
                R.string.ghost_image_off, R.drawable.ic_crop_din_white_48dp, ghostImageOn));

        items.add(new MenuItem(MenuItemType.MUSIC_SOUND, R.string.music_and_sounds, R.drawable.ic_queue_music_white_48dp));
        items.add(new MenuItem(MenuItemType.PREVIEW_IMAGE, R.string.preview_window_on, R.drawable.ic_photo_size_select_large_white_48dp,
                R.string.preview_window_off, R.drawable.ic_no_photo_size_select_large_white_48dp, previewImageOn));

        items.add(new MenuItem(MenuItemType.MAGIC_ZOOM, R.string.magic_zoom_on, R.drawable.ic_magic_zoom_on_white_48dp,
                R.string.magic_zoom_off, R.drawable.ic_magic_zoom_off_white_48dp, magicEnabled));

        items.add(new MenuItem(MenuItemType.SWEEP, R.string.clean_board, R.drawable.ic_broom_alt_white_48dp));
        items.add(new MenuItem(MenuItemType.SCATTER, R.string.scatter_pieces, R.drawable.ic_puzzle_bucket_white_48dp));

        items.add(new MenuItem(MenuItemType.HINT, R.string.location_hint,
                R.drawable.ic_lightbulb_full_white_48dp, hints));

        items.add(new MenuItem(MenuItemType.SUPPORT, R.string.support_team, R.drawable.ic_communication_1_white_48dp));
        items.add(new MenuItem(MenuItemType.RATE, R.string.rate_us, R.drawable.ic_grade_white_48dp));

        items.add(new MenuItem(MenuItemType.EXIT, R.string.exit, R.drawable.ic_exit_to_app_white_48dp));

        boolean isEmulator = !AppUtility.isDebugDevice() && AppUtility.isEmulator();

        return items;
    }

    private String getSessionInfo() {
        return PuzzleListDatabase.hasInstance() ? PuzzleListDatabase.getInstance().getPlayerName() : "";
    }

    private boolean isLoggedIn() {
        return PuzzleListDatabase.hasInstance() ? PuzzleListDatabase.getInstance().isAccountReady() : false;
    }

    private void toggleMenu(boolean animate, boolean instantly) {
        if (menuLayout != null)
            menuLayout.hideMenu(animate, instantly);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param inGame Whether the game is in-progress or not.
     * @return A new instance of fragment HomeMenuFragment.
     */
    public static HomeMenuFragment newInstance(boolean inGame) {
        HomeMenuFragment fragment = new HomeMenuFragment();
        fragment.inGame = inGame;

        return fragment;
    }

    public void showExitDialog(boolean gotoHome, boolean forceful) {
        if (exitDialog == null)
            exitDialog = new ConfirmationDialog(getContext(), inGame ? true : false, new ConfirmationDialog.ResponseListener() {
                @Override
                public void onResponse(String reply) {
                    if (exitDialog == null)
                        return;

                    if (reply.equalsIgnoreCase("Positive")) {
                        if (getActivity() instanceof AlternateHostActivity)
                            ((AlternateHostActivity) getActivity()).setNavigationReason("exit");

                        ActivityCompat.finishAffinity(getActivity());
                        exitDialog.dismissWithAnimation(false);
                        SettingManager.getInstance(getContext()).scheduleFlush();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                System.exit(0);
                            }
                        }, 1750);
                    } else if (reply.equalsIgnoreCase("Neutral")) {
                        goHome();
                        exitDialog.dismissWithAnimation(false);
                    } else {
                        exitDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {
                }
            });

        if (forceful) {
            if (gotoHome) {
                exitDialog.setContent(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp,
                        R.string.agree_to_leave_game,
                        R.string.exit, R.drawable.ic_exit_to_app_white_48dp,
                        -1, -1,
                        R.string.home, R.drawable.ic_home_gold_48dp);

                exitDialog.applyPositiveDefaultStyle();
                exitDialog.applyNeutralRecommendedStyle();

            } else {
                exitDialog.setContent(R.string.exit_confirm, R.drawable.ic_exit_to_app_white_48dp,
                        R.string.agree_to_exit_app,
                        R.string.exit, R.drawable.ic_exit_to_app_gold_48dp,
                        R.string.cancel, R.drawable.ic_clear_white_48dp,
                        -1, -1);

                exitDialog.applyPositiveRecommendedStyle();
                exitDialog.applyNeutralDefaultStyle();
            }
        } else if (gotoHome) {
            exitDialog.setContent(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp,
                    R.string.agree_to_go_to_home_screen,
                    -1, -1,
                    R.string.cancel, R.drawable.ic_clear_white_48dp,
                    R.string.home, R.drawable.ic_home_gold_48dp);

            exitDialog.applyPositiveDefaultStyle();
            exitDialog.applyNeutralRecommendedStyle();
        }


        exitDialog.setCloseVisible(true);
        exitDialog.show();
    }

    public void goHome() {
        logEvent("common_menu", "home_request");
        Intent puzzleListIntent = new Intent(getActivity(), PuzzleListActivity.class);
        if (getActivity() instanceof AlternateHostActivity)
            ((AlternateHostActivity) getActivity()).setNavigationReason("home");

        startActivity(puzzleListIntent);
        getActivity().overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);

        ActivityCompat.finishAffinity(getActivity());
    }

    public void showRateDialog(boolean extended) {
        if (extended) {
            if (rateDialog == null) {
                rateDialog = new ConfirmationDialog(getContext(), inGame ? true : false, new ConfirmationDialog.ResponseListener() {
                    @Override
                    public void onResponse(String reply) {
                        if (rateDialog == null)
                            return;

                        if (reply.equalsIgnoreCase("Neutral")) {
                            rateDialog.dismiss();
                            openRateStore();

                        } else if (reply.equalsIgnoreCase("Positive")) {
                            rateDialog.dismiss();
                            sendSupportEmail(R.string.support_email_subject);

                        } else if (reply.equalsIgnoreCase("Negative")) {
                            rateDialog.dismiss();
                            logEvent("common_menu", "ITEM_FAQ");
                            openLink(R.string.app_faq_link);
                        } else {
                            rateDialog.dismiss();
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
            }

            rateDialog.setContent(R.string.rate_us, R.drawable.ic_grade_white_48dp,
                    R.string.rate_game_or_give_feedback,
                    R.string.support, R.drawable.ic_communication_1_white_48dp,
                    R.string.faq, R.drawable.ic_faq_icon_white_48dp,
                    R.string.rate, R.drawable.ic_grade_gold_48dp);

            rateDialog.applyPositiveDefaultStyle();
            rateDialog.applyNeutralRecommendedStyle();

            rateDialog.setCloseVisible(true);
            rateDialog.show();

        } else {
            openRateStore();
        }

        logEvent("common_menu", "rate_request");
    }

    public void shareApp() {
        SettingManager.getInstance(getContext()).putValue("LastSharedTime", String.valueOf(new Date().getTime()));
        String appUrl = getResources().getString(R.string.app_share_link);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, appUrl);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        sendIntent.setType("text/plain");
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        logEvent("common_menu", "share_open");
    }

    public void enableGhostImage() {
        this.ghostImageOn = true;
    }

    public void refreshMenu(View view) {
        if (menuLayout != null) {
            adapter.setItems(buildMenuItems());
            menuLayout.showFromView(view, 75, true, true);
        }
    }

    @Override
    public void onItemSelected(MenuItem item) {
        toggleMenu(true, false);
        switch (item.getType()) {
            case HOME:
                showExitDialog(true, false);
                break;

            case TUTORIAL:
                onTutorialItem();
                break;

            case BACKGROUND_IMAGE:
                onBackgroundItem();
                break;

            case FAQ:
                onFaqItem();
                break;

            case MUSIC_SOUND:
                onMusicItem();
                break;

            case SUPPORT:
                onSupportItem();
                break;

            case RATE:
                showRateDialog(true);
                break;

            case CONTACT:
                onContactItem();
                break;

            case SHARE:
                shareApp();
                break;

            case EXIT:
                showExitDialog(false, true);
                break;

            case GHOST_IMAGE:
                toggleGhostImage();
                break;

            case PREVIEW_IMAGE:
                togglePreviewImage();
                break;

            case SCATTER:
                onScatterItem();
                break;

            case SWEEP:
                onSweepItem();
                break;

            case MAGIC_ZOOM:
                toggleMagicZoom();
                break;

            case HINT:
                onHintItem();
                break;


            case AUTO_PLAY:
                onAutoPlayItem();
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuActionListener) {
            listener = (MenuActionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_game_home_menu, container, false);
        setupViews(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void disableGhostImage() {
        this.ghostImageOn = false;
    }

    public void disablePreview() {
        this.previewImageOn = false;
    }
}
