package app.menu;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import app.util.SettingManager;
import app.util.AppUtility;
import app.util.DeviceInfo;
import app.util.UserAccount;

import app.menu.items.MenuActionListener;
import app.menu.items.MenuAdapter;
import app.menu.items.MenuItem;
import app.menu.items.MenuItemListener;
import app.menu.items.MenuItemType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import host.AlternateHostActivity;

public class HomeMenuFragment2 extends Fragment implements MenuItemListener {
    private RecyclerView menuItems;
    private MenuAdapter adapter;
    private MenuActionListener listener;
    private MenuLayout menuLayout;
    private ConfirmationDialog exitDialog;
    private ConfirmationDialog rateDialog;
    private final Handler handler = new Handler();
    private boolean showHome = false;

    public static HomeMenuFragment2 newInstance(boolean showHome) {
        HomeMenuFragment2 f = new HomeMenuFragment2();
        f.showHome = showHome;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_game_home_menu, container, false);
        setupMenu(root);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuActionListener) {listener = (MenuActionListener) context;}
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onItemSelected(MenuItem item) {
        setMenuExpanded(true, false);
        switch (item.getType()) {
            case TUTORIAL:
                openTutorial();
                break;
            case FAQ:
                openFaq();
                break;
            case CONTACT:
                contactSupport();
                break;
            case BACKGROUND_IMAGE:
                openBackgroundImage();
                break;
            case MUSIC_SOUND:
                openMusicSettings();
                break;
            case SHARE:
                shareApp();
                break;
            case HOME:
                showExitDialog(true, false);
                break;
            case EXIT:
                showExitDialog(false, true);
                break;
            case RATE:
                showRateDialog(true);
                break;
            case SUPPORT:
                openSupportEmail();
                break;
            default:
                break;
        }
    }

    private void openFaq() {
        logMenuEvent("common_menu", "ITEM_FAQ");
        openLink(R.string.app_faq_link);
    }

    private void openMusicSettings() {
        logMenuEvent("common_menu", "MUSIC_SOUND");
        dispatchItem(MenuItemType.MUSIC_SOUND, false);
    }

    private void openTutorial() {
        logMenuEvent("common_menu", "ITEM_TUTORIAL");
        dispatchItem(MenuItemType.TUTORIAL, false);
    }

    private void contactSupport() {
        logMenuEvent("common_menu", "ITEM_CONTACT");
        sendEmail(R.string.contact_email_subject);
    }

    private void openBackgroundImage() {
        logMenuEvent("common_menu", "BACKGROUND_IMAGE");
        dispatchItem(MenuItemType.BACKGROUND_IMAGE, false);
    }

    private void openSupportEmail() {
        logMenuEvent("common_menu", "ITEM_SUPPORT");
        sendEmail(R.string.support_email_subject);
    }

    private void dispatchItem(MenuItemType type, boolean silent) {
        if (listener != null) {
            if (!silent) {trackClick(50, "button_click");}
            listener.onMenuItemSelected(type);
        }
    }

    public void goHome() {
        logMenuEvent("common_menu", "home_request");
        Intent startIntent = new Intent(getActivity(), PuzzleListActivity.class);
        if (getActivity() instanceof AlternateHostActivity) {
            ((AlternateHostActivity) getActivity()).setNavigationReason("home");
        }
        startActivity(startIntent);
        getActivity().overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        ActivityCompat.finishAffinity(getActivity());
    }

    public void showExitDialog(boolean isHome, boolean isAppExit) {
        if (exitDialog == null) {
            exitDialog = new ConfirmationDialog(getContext(), showHome, new ConfirmationDialog.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    if (exitDialog != null) {
                        if (response.equalsIgnoreCase("Positive")) {
                            if (getActivity() instanceof AlternateHostActivity) {
                                ((AlternateHostActivity) getActivity()).setNavigationReason("exit");
                            }
                            ActivityCompat.finishAffinity(getActivity());
                            exitDialog.dismissWithAnimation(false);
                            SettingManager.getInstance(getContext()).scheduleFlush();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            }, 1750);
                        } else if (response.equalsIgnoreCase("Neutral")) {
                            goHome();
                            exitDialog.dismissWithAnimation(false);
                        } else {exitDialog.dismiss();}
                    }
                }

                @Override
                public void onDismissed() {
                }
            });
        }

        if (isAppExit) {
            if (isHome) {
                exitDialog.setContent(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp,
                        R.string.agree_to_leave_game, R.string.exit, R.drawable.ic_exit_to_app_white_48dp,
                        -1, -1, R.string.home, R.drawable.ic_home_gold_48dp);
                exitDialog.applyPositiveDefaultStyle();
                exitDialog.applyNeutralRecommendedStyle();
            } else {
                exitDialog.setContent(R.string.exit_confirm, R.drawable.ic_exit_to_app_white_48dp,
                        R.string.agree_to_exit_app, R.string.exit, R.drawable.ic_exit_to_app_gold_48dp,
                        R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
                exitDialog.applyPositiveRecommendedStyle();
                exitDialog.applyNeutralDefaultStyle();
            }
        } else {
            if (isHome) {
                exitDialog.setContent(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp,
                        R.string.agree_to_go_to_home_screen, -1, -1,
                        R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.home, R.drawable.ic_home_gold_48dp);
                exitDialog.applyPositiveDefaultStyle();
                exitDialog.applyNeutralRecommendedStyle();
            }
        }
        exitDialog.setCloseVisible(true);
        exitDialog.show();
    }

    public void showRateDialog(boolean showContactDialog) {

        if (showContactDialog) {

            if (rateDialog == null) {
                rateDialog = new ConfirmationDialog(getContext(), showHome,
                        new ConfirmationDialog.ResponseListener() {
                            @Override
                            public void onResponse(String response) {
                                if (rateDialog != null) {
                                    if (response.equalsIgnoreCase("Neutral")) {
                                        rateDialog.dismiss();
                                        rateApp();
                                    } else if (response.equalsIgnoreCase("Positive")) {
                                        rateDialog.dismiss();
                                        sendEmail(R.string.support_email_subject);
                                    } else if (response.equalsIgnoreCase("Negative")) {
                                        rateDialog.dismiss();
                                        logMenuEvent("common_menu", "ITEM_FAQ");
                                        openLink(R.string.app_faq_link);
                                    } else {rateDialog.dismiss();}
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
        } else {rateApp();}
        logMenuEvent("common_menu", "rate_request");
    }

    private void rateApp() {
        final String lastActionTime = String.valueOf(new Date().getTime());
        SettingManager.getInstance(getContext()).putValue("LastRateTime", lastActionTime);
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
        logMenuEvent("common_menu", "rate_open");
    }

    public void shareApp() {
        final String lastActionTime = String.valueOf(new Date().getTime());
        SettingManager.getInstance(getContext()).putValue("LastSharedTime", lastActionTime);
        String link = getResources().getString(R.string.app_share_link);
        Intent intentshare = new Intent();
        intentshare.setAction(Intent.ACTION_SEND);
        intentshare.putExtra(Intent.EXTRA_TEXT, link);
        intentshare.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intentshare.setType("text/plain");
        try {
            startActivity(intentshare);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        logMenuEvent("common_menu", "share_open");
    }

    private void setupMenu(View root) {
        menuLayout = root.findViewById(R.id.menuLayout);
        menuItems = root.findViewById(R.id.menuItemsList);
        final GridLayoutManager layoutManager;
        layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        menuItems.setLayoutManager(layoutManager);
        menuItems.setHasFixedSize(true);
        ArrayList<MenuItem> items = buildMenuItems();
        adapter = new MenuAdapter(items, getContext(), this);
        menuItems.setAdapter(adapter);
    }

    private ArrayList<MenuItem> buildMenuItems() {
        final ArrayList<MenuItem> rv = new ArrayList<>();
        rv.add(new MenuItem(MenuItemType.HOME, R.string.home, R.drawable.ic_home_white_48dp));
        rv.add(new MenuItem(MenuItemType.SUPPORT, R.string.support_team, R.drawable.ic_communication_1_white_48dp));
        rv.add(new MenuItem(MenuItemType.BACKGROUND_IMAGE, R.string.select_puzzle_board_background, R.drawable.ic_style_white_48dp));
        rv.add(new MenuItem(MenuItemType.TUTORIAL, R.string.tutorial, R.drawable.ic_info_outline_white_48dp));
        rv.add(new MenuItem(MenuItemType.MUSIC_SOUND, R.string.music_and_sounds, R.drawable.ic_queue_music_white_48dp));
        rv.add(new MenuItem(MenuItemType.FAQ, R.string.faq, R.drawable.ic_faq_icon_white_48dp));
        rv.add(new MenuItem(MenuItemType.RATE, R.string.rate_us, R.drawable.ic_grade_white_48dp));
        rv.add(new MenuItem(MenuItemType.CONTACT, R.string.contact_us, R.drawable.ic_chat_bubble_outline_white_48dp));
        rv.add(new MenuItem(MenuItemType.SHARE, R.string.share_us, R.drawable.ic_share_white_48dp));
        rv.add(new MenuItem(MenuItemType.EXIT, R.string.exit, R.drawable.ic_exit_to_app_white_48dp));
        return rv;
    }

    private void openLink(int resId) {
        try {
            String link = getResources().getString(resId);
            Intent intentlink = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intentlink);
        } catch (Exception e) {
            AppUtility.logException(e);
        }
    }

    public void showMenu(View anchor) {
        if (menuLayout != null) {
            adapter.setItems(buildMenuItems());
            menuLayout.showFromView(anchor, 75, true, true);
        }
    }

    private void sendEmail(int subjectId) {
        final String to = getResources().getString(R.string.support_email_to);
        final String subject = getResources().getString(subjectId);
        final String info = buildSupportInfo();
        final String body = getResources().getString(R.string.support_email_body);
        boolean showLogs = AppUtility.isLoggingEnabled();
        Uri uriLogs = null;
        String shareBody = info + body + "\n\n";
        if (showLogs) {uriLogs = createLogFileUri();}
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        try {
            final PackageManager packageManager = getActivity().getPackageManager();
            String packageName = "";
            String className = "";
            final List<ResolveInfo> list = packageManager.queryIntentActivities(emailIntent, 0);
            if (list.size() != 0) {
                // Prefer Gmail, otherwise the first app whose package name contains "mail"
                for (ResolveInfo info1 : list) {
                    if (info1.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                        packageName = info1.activityInfo.packageName;
                        className = info1.activityInfo.name;
                        break;
                    }
                }
                if (packageName.length() == 0) {
                    for (ResolveInfo info1 : list) {
                        if (info1.activityInfo.packageName.toLowerCase().indexOf("mail") > -1) {
                            packageName = info1.activityInfo.packageName;
                            className = info1.activityInfo.name;
                            break;
                        }
                    }
                }
            } else {showMessage("No Email app found!", false);}
            if (packageName.length() > 0) {
                emailIntent.setComponent(new ComponentName(packageName, className));
                if (uriLogs != null) {emailIntent.putExtra(Intent.EXTRA_STREAM, uriLogs);}
            }
            emailIntent.setAction(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                emailIntent.setType("message/rfc822");
            }
            if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {startActivity(emailIntent);}
        } catch (Exception ex) {AppUtility.logException(ex);}
        logMenuEvent("common_menu", "feedback_open");
    }

    private Uri createLogFileUri() {
        Uri uriLogs = null;
        try {
            final String fileName = String.valueOf(new Date().getTime()) + ".log";
            final String info = buildSupportInfo();
            final String diagnostics = AppUtility.getDiagnosticsLog();
            final String content = AppUtility.encryptData("EXTRA_TEXT", info + "\n\n" + diagnostics);
            File fileDirectory = new File(getContext().getFilesDir() + "/logs");
            if (!fileDirectory.exists()) {
                fileDirectory.mkdir();
            }
            File newFile = new File(fileDirectory.getAbsolutePath(), fileName);
            OutputStream out = new FileOutputStream(newFile);
            out.write(content.getBytes());
            out.close();
            uriLogs = FileProvider.getUriForFile(getContext(), "tek.games.net.jigsawpuzzle.provider", newFile);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return uriLogs;
    }

    private String getSessionId() {
        return PuzzleListDatabase.hasInstance() ? PuzzleListDatabase.getInstance().getPlayerName() : "";
    }

    private boolean isLoggedIn() {
        return PuzzleListDatabase.hasInstance() ? ((PuzzleListDatabase.getInstance().isAccountReady()) ? true : false) : false;
    }

    private String getAccountName() {
        String rv = "";
        if (isLoggedIn()) {
            final UserAccount userAccount = PuzzleListDatabase.getInstance().getAccount();
            if (userAccount != null) {rv = userAccount.getName();}
        }
        return rv;
    }

    private String buildSupportInfo() {
        String infoText = "";
        try {
            final DeviceInfo info = new DeviceInfo(getContext());
            final String div = "--------------------------------";
            infoText += "";
            infoText += (div);
            infoText += "\nDo not edit or delete the following information,";
            infoText += "\n" + info.getDeviceManufacturer();
            infoText += ", " + info.getDeviceModel();
            infoText += ", " + info.getOsVersion();
            infoText += "\n" + info.getAppVersionName();
            infoText += "\n" + info.getNetworkOperator();
            infoText += ", " + info.getDeviceCountry();
            infoText += ", " + info.getActiveNetworkDevice();
            infoText += "\n" + isLoggedIn() + " " + getAccountName();
            infoText += "\n" + getSessionId();
            infoText += "\n" + div + "\n";
        } catch (Exception ex) {AppUtility.logException(ex);}
        return infoText;
    }

    private void trackClick(long delay, final String fx) {
        SoundManager.getInstance(getContext()).playEffect(fx, delay);
    }

    private void showMessage(String msg, boolean slow) {
        if (isMainThread()) {
            showToast(msg, slow);
            return;
        }
        final String message = msg;
        final boolean isSlow = slow;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(message, isSlow);
            }
        });
    }

    private void showToast(final String msg, boolean slow) {
        if (msg != null && msg.length() > 0) {
            if (getActivity() instanceof GameActivityBase) {
                final GameActivityBase activity = (GameActivityBase) getActivity();
                activity.showToastOnUi(msg, slow ? 5000 : 4000);
            } else if (getActivity() instanceof AlternateHostActivity) {
                final AlternateHostActivity activity = (AlternateHostActivity) getActivity();
                activity.showToastOnUi(msg, slow ? 5000 : 4000);
            } else {Toast.makeText(getContext(), msg, slow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();}
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void logMenuEvent(final String category, final String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        AppUtility.logAnalyticsEvent(getContext(), category, params);
    }

    private void setMenuExpanded(boolean isAnimated, boolean collapse) {
        if (menuLayout != null) {menuLayout.hideMenu(isAnimated, collapse);}
    }
}
