package app.menu;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import app.dialogs.AdditionalMenuDialog;
import app.dialogs.ConfirmationDialog;
import app.dialogs.LocaleDialog;
import app.dialogs.MusicSoundDialog;
import app.dialogs.UserLoginConfirmationDialog;

import app.menu.items.MenuAdapter;
import app.menu.items.MenuItem;
import app.menu.items.MenuItemListener;
import app.menu.items.MenuItemType;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.base.GameActivityBase;
import app.data.PuzzleListDatabase;
import app.util.AppUtility;
import app.util.DeviceInfo;
import app.util.LocaleHelper;
import app.util.SettingManager;
import app.util.UserAccount;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LanguageItem;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

import host.AlternateHostActivity;

public class AppCommonSettingsMenuFragment extends Fragment implements MenuItemListener {

    private final Handler handler = new Handler();
    private MenuLayout menuLayout;
    private RecyclerView menuItemsList;
    private RelativeLayout menuItemsHolder;
    private MenuAdapter menuAdapter;
    private boolean useDarkTheme = false;

    private ConfirmationDialog exitDialog;
    private ConfirmationDialog rateDialog;
    private UserLoginConfirmationDialog loginDialog;
    private AdditionalMenuDialog additionalMenuDialog;
    private LocaleDialog localeDialog;
    private MusicSoundDialog musicSoundDialog;
    private ConfirmationDialog signOutDialog = null;
    private GetSignInWithGoogleOption googleIdOptions = null;
    private CallbackManager facebookCallbackManager = null;

    private void deleteAccount(final ValueCallback callback) {
        if (isLoggedIn()) {
            PuzzleListDatabase.getInstance().removeAllUserData(new ValueCallback() {
                @Override
                public void onValue(final Object deleted) {
                    if ((Boolean) deleted) {
                        signOutCredentials();
                        if (LoginManager.getInstance() != null) {
                            LoginManager.getInstance().logOut();
                        }
                        PuzzleListDatabase.getInstance().release();
                        PuzzleListDatabase.getInstance().resetPurchasesAndProgress();
                        refreshLoginState();
                        AppUtility.logDebug("AppCommonSettingsMenuFragment", "User is permanently deleted!");
                        logMenuEvent("user_auth", "logout_delete");
                        AppUtility.setAnalyticsProperty(getContext(), "authenticatedUser", "false");
                    } else {
                        AppUtility.logDebug("AppCommonSettingsMenuFragment", "Unable permanently delete user account!");
                        logMenuEvent("user_auth", "unable_delete");
                    }
                    if (callback != null) {
                        callback.onValue(deleted);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onValue(false);
            }
        }
    }

    private void signOut(final ValueCallback callback) {
        if (isLoggedIn()) {
            PuzzleListDatabase.getInstance().syncPurchasesWithRemote(new ValueCallback() {
                @Override
                public void onValue(Object val) {
                    signOutCredentials();
                    if (LoginManager.getInstance() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    PuzzleListDatabase.getInstance().release();
                    PuzzleListDatabase.getInstance().resetPurchasesAndProgress();
                    refreshLoginState();
                    logMenuEvent("user_auth", "logout");
                    AppUtility.setAnalyticsProperty(getContext(), "authenticatedUser", "false");
                    if (callback != null) {
                        callback.onValue(val);
                    }
                }
            });
        }
    }

    private void completeLogin(final ValueCallback onComplete) {
        if (isLoggedIn()) {
            PuzzleListDatabase.getInstance().syncPurchasesWithRemote(new ValueCallback() {
                @Override
                public void onValue(Object val) {
                    if (onComplete != null) {
                        onComplete.onValue(val);
                    }
                }
            });
            logMenuEvent("user_auth", "login");
            AppUtility.setAnalyticsProperty(getContext(), "authenticatedUser", "true");
        }
    }

    private void setupViews(View layout) {
        menuLayout = layout.findViewById(R.id.menuLayout);
        menuItemsList = layout.findViewById(R.id.menuItemsList);
        menuItemsHolder = layout.findViewById(R.id.menuItemsHolder);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        menuItemsList.setLayoutManager(layoutManager);
        menuItemsList.setHasFixedSize(true);
        menuAdapter = new MenuAdapter(buildMenuItems(), getContext(), this);
        menuItemsList.setAdapter(menuAdapter);
    }

    /**
     * Open app on the google play store.
     */
    private void rateApp() {
        SettingManager.getInstance(getContext()).putValue("LastRateTime", String.valueOf(new Date().getTime()));
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
        logMenuEvent("common_menu", "rate_open");
    }

    public static AppCommonSettingsMenuFragment newInstance(boolean useDarkTheme) {
        AppCommonSettingsMenuFragment fragment = new AppCommonSettingsMenuFragment();
        fragment.useDarkTheme = useDarkTheme;
        return fragment;
    }

    private void logMenuEvent(String event, String itemName) {
        Bundle params = new Bundle();
        params.putString("action", itemName);
        AppUtility.logAnalyticsEvent(getContext(), event, params);
    }

    private void showMessageById(final int messageID, boolean isError) {
        if (getActivity() instanceof GameActivityBase) {
            ((GameActivityBase)getActivity()).showToastResDuration(messageID, isError ? 5000L : 4000L);
        }
        else if (getActivity() instanceof AlternateHostActivity) {
            ((AlternateHostActivity)getActivity()).showToastResDuration(messageID, isError ? 5000L : 4000L);
        }
        else {
            Toast.makeText(getContext(), messageID, isError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    private void showMessageText(String message, boolean isError) {
        if (message != null && message.length() > 0) {
            if (getActivity() instanceof GameActivityBase) {
                ((GameActivityBase) getActivity()).showToastOnUi(message, isError ? 5000L : 4000L);
            } else if (getActivity() instanceof AlternateHostActivity) {
                ((AlternateHostActivity) getActivity()).showToastOnUi(message, isError ? 5000L : 4000L);
            } else {
                Toast.makeText(getContext(), message, isError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void performLogout(boolean withAccountDeletion) {
        try {
            setLoadingState(R.string.please_wait_dot_dot_dot, true);
            // perform logout
            if (withAccountDeletion) {
                deleteAccount(new ValueCallback() {
                    @Override
                    public void onValue(final Object accountDeleted) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingState(R.string.please_wait_dot_dot_dot, false);
                                if ((Boolean) accountDeleted) {
                                    postMessageById(R.string.you_are_logged_out, false);
                                }
                                else {
                                    postMessageById(R.string.unable_to_delete_account, true);
                                }
                            }
                        }, 50);
                    }
                });
            } else {
                signOut(new ValueCallback() {
                    @Override
                    public void onValue(Object val) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingState(R.string.please_wait_dot_dot_dot, false);
                                postMessageById(R.string.you_are_logged_out, false);
                            }
                        }, 50);
                    }
                });
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private String getUserName() {
        return isLoggedIn() ? PuzzleListDatabase.getInstance().getAccountName() : "";
    }

    private String getUserEmail() {
        if (isLoggedIn()) {
            UserAccount account = PuzzleListDatabase.getInstance().getAccount();
            if (account != null) {
                return account.getEmail();
            }
        }
        return "";
    }

    private String buildDebugInfo() {
        String debugInfo = "";
        try {
            DeviceInfo deviceInfo = new DeviceInfo(getContext());
            debugInfo += "";
            debugInfo += "--------------------------------";
            debugInfo += "\nDo not edit or delete the following information,";
            debugInfo += "\n" + deviceInfo.getDeviceManufacturer();
            debugInfo += ", " + deviceInfo.getDeviceModel();
            debugInfo += ", " + deviceInfo.getOsVersion();
            debugInfo += "\n" + deviceInfo.getAppVersionName();
            debugInfo += "\n" + deviceInfo.getNetworkOperator();
            debugInfo += ", " + deviceInfo.getDeviceCountry();
            debugInfo += ", " + deviceInfo.getActiveNetworkDevice();
            debugInfo += "\n" + isLoggedIn() + " " + getUserEmail();
            debugInfo += "\n" + getUserToken();
            debugInfo += "\n--------------------------------\n";
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return debugInfo;
    }

    // Writes the encoded debug info and diagnostics log to a shareable file
    private Uri createLogFileUri() {
        Uri fileUri = null;
        try {
            Date now = new Date();
            String fileName = String.valueOf(now.getTime()) + ".log";
            String debugInfo = AppUtility.encryptData("EXTRA_TEXT", buildDebugInfo() + "\n\n" + AppUtility.getDiagnosticsLog());

            File logsDir = new File(getContext().getFilesDir() + "/logs");
            if (!logsDir.exists()) {
                logsDir.mkdir();
            }

            File fileAttachment = new File(logsDir.getAbsolutePath(), fileName);
            OutputStream outputStreamWriter = new FileOutputStream(fileAttachment);
            outputStreamWriter.write(debugInfo.getBytes());
            outputStreamWriter.close();

            fileUri = FileProvider.getUriForFile(getContext(), "tek.games.net.jigsawpuzzle.provider", fileAttachment);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return fileUri;
    }

    private GetCredentialRequest buildGoogleSignInRequest() {
        GetCredentialRequest response = null;
        try {
            String nonce = AppUtility.sha1Signature("YOUR_NONCE_SECRET", UUID.randomUUID().toString());
            if (googleIdOptions == null) {
                googleIdOptions = new GetSignInWithGoogleOption.Builder("YOUR_GOOGLE_SERVER_CLIENT_ID")
                        .setNonce(nonce)
                        .build();
            }

            response = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOptions)
                    .build();
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return response;
    }

    private ArrayList buildMenuItems() {
        boolean userLoggedIn = PuzzleListDatabase.hasInstance() ? PuzzleListDatabase.getInstance().isAccountReady() : false;
        ArrayList menuItems = new ArrayList();
        menuItems.add(new MenuItem(MenuItemType.LOGIN, R.string.log_in, R.drawable.ic_person_outline_white_48dp, R.string.log_out, R.drawable.ic_face_white_48dp, !userLoggedIn));
        menuItems.add(new MenuItem(MenuItemType.RATE, R.string.rate_us, R.drawable.ic_grade_white_48dp));
        menuItems.add(new MenuItem(MenuItemType.SHARE, R.string.share_us, R.drawable.ic_share_white_48dp));
        menuItems.add(new MenuItem(MenuItemType.OTHER, R.string.more_options, R.drawable.ic_apps_white_48dp));
        if (getActivity() instanceof PuzzleListActivity) {
            menuItems.add(new MenuItem(MenuItemType.HISTORY, R.string.puzzle_history, R.drawable.ic_history_white_48));
        }
        menuItems.add(new MenuItem(MenuItemType.EXIT, R.string.exit, R.drawable.ic_exit_to_app_white_48dp));

        try {
            if (menuItems.size() == 6) {
                if (AppUtility.isTablet(getContext())) {
                    ViewGroup.LayoutParams params = menuItemsHolder.getLayoutParams();
                    params.height = (int) getContext().getResources().getDimension(R.dimen.settings_menu_six_items_height_dp_tablet);
                    menuItemsHolder.setLayoutParams(params);
                } else {
                    ViewGroup.LayoutParams params = menuItemsHolder.getLayoutParams();
                    params.height = (int) getContext().getResources().getDimension(R.dimen.settings_menu_six_items_height_dp_phone);
                    menuItemsHolder.setLayoutParams(params);
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        return menuItems;
    }

    private String getUserToken() {
        return PuzzleListDatabase.hasInstance() ? PuzzleListDatabase.getInstance().getPlayerName() : "";
    }

    private void handleGoogleCredential(GetCredentialResponse result) {
        try {
            Credential credential = result.getCredential();
            if (credential != null) {
                if (credential instanceof CustomCredential) {
                    if ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
                        CustomCredential customCredential = (CustomCredential) credential;
                        GoogleIdTokenCredential customGoogleCred = GoogleIdTokenCredential.createFrom(customCredential.getData());
                        UserAccount user = UserAccount.fromToken(customGoogleCred);
                        if (user != null && user.isValid()) {
                            PuzzleListDatabase.initInstance(getContext()).setAccount(user);
                            String userName = getUserName();
                            if (userName != null && userName.length() > 0) {
                                postMessageText(getResources().getString(R.string.welcome) + " '" + userName + "'", true);
                            } else {
                                postMessageById(R.string.you_are_logged_in, false);
                            }
                            completeLogin(new ValueCallback() {
                                @Override
                                public void onValue(Object val) {
                                    if (val instanceof Boolean) {
                                        boolean needReload = (Boolean) val;
                                        if (needReload) {
                                        }
                                    }
                                    refreshLoginState();
                                }
                            });
                        } else {
                            AppUtility.logDebug("AppCommonSettingsMenuFragment", "GoogleSignIn userInfo = invalid");
                            postMessageText(getResources().getString(R.string.unable_to_login_other_errors) + "\n\n Error 4518", false);
                        }
                    } else {
                        AppUtility.logDebug("AppCommonSettingsMenuFragment", "GoogleSignIn unrecognized credential type");
                        postMessageText(getResources().getString(R.string.unable_to_login_other_errors) + "\n\n Error 3518", false);
                    }
                } else {
                    AppUtility.logDebug("AppCommonSettingsMenuFragment", "GoogleSignIn unrecognized credential type");
                    postMessageText(getResources().getString(R.string.unable_to_login_other_errors) + "\n\n Error 2518", false);
                }
            } else {
                AppUtility.logDebug("AppCommonSettingsMenuFragment", "GoogleSignIn credential = null");
                postMessageText(getResources().getString(R.string.unable_to_login_other_errors) + "\n\n Error 2618", false);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    private boolean isLoggedIn() {
        return PuzzleListDatabase.hasInstance() ? PuzzleListDatabase.getInstance().isAccountReady() : false;
    }

    private void setMenuLayoutState(boolean showMenu, boolean animated) {
        if (menuLayout != null) {
            menuLayout.hideMenu(showMenu, animated);
        }
    }

    private void showAdditionalMenu() {
        if (additionalMenuDialog == null) {
            additionalMenuDialog = new AdditionalMenuDialog(getContext(), useDarkTheme, new AdditionalMenuDialog.Listener() {
                @Override
                public void onItemClick(CompositeButton button, int whichButton) {
                    switch (whichButton) {
                        case 0:
                            logMenuEvent("common_menu", "ITEM_TUTORIAL");
                            postMessageById(R.string.tutorial_not_available_here, true);
                            break;
                        case 1:
                            logMenuEvent("common_menu", "ITEM_CONTACT");
                            sendFeedbackEmail(R.string.contact_email_subject);
                            break;
                        case 2:
                            logMenuEvent("common_menu", "ITEM_FAQ");
                            openLink(R.string.app_faq_link);
                            break;
                        case 3:
                            logMenuEvent("common_menu", "ITEM_PRIVACY");
                            openLink(R.string.app_privacy_link);
                            break;
                        case 4:
                            logMenuEvent("common_menu", "ITEM_SUPPORT");
                            sendFeedbackEmail(R.string.support_email_subject);
                            break;
                        case 5:
                            logMenuEvent("common_menu", "ITEM_TERMS");
                            openLink(R.string.app_terms_link);
                            break;
                        case 7:
                            logMenuEvent("common_menu", "ITEM_LOCALE");
                            showLocaleDialog();
                            break;
                        case 8:
                            logMenuEvent("common_menu", "ITEM_MUSIC_SOUND");
                            showMusicSoundDialog();
                            break;
                        case 9:
                            logMenuEvent("common_menu", "ITEM_SORT");
                            openSortOptions();
                            break;
                    }
                    if (additionalMenuDialog != null) {
                        additionalMenuDialog.dismiss();
                    }
                }

                @Override
                public void onDismiss() {
                }
            });
        }
        additionalMenuDialog.show();
        logMenuEvent("common_menu", "additional_menu");
    }

    private void sendFeedbackEmail(int resSubject) {
        String emailTo = getResources().getString(R.string.support_email_to);
        String emailSubject = getResources().getString(resSubject);
        String emailBody = getResources().getString(R.string.support_email_body);
        emailBody = buildDebugInfo() + emailBody;
        emailBody += "\n\n";

        Uri log = AppUtility.isLoggingEnabled() ? createLogFileUri() : null;
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailTo });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        try {
            List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(emailIntent, 0);

            if (matches.size() != 0) {
                String className = "";
                String packageName = "";

                // Prefer Gmail, otherwise any app whose package mentions mail
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                        packageName = info.activityInfo.packageName;
                        className = info.activityInfo.name;
                        break;
                    }
                }

                if (packageName.length() == 0) {
                    for (ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.toLowerCase().indexOf("mail") > -1) {
                            packageName = info.activityInfo.packageName;
                            className = info.activityInfo.name;
                            break;
                        }
                    }
                }

                if (packageName.length() > 0) {
                    emailIntent.setComponent(new ComponentName(packageName, className));
                    if (log != null) {
                        emailIntent.putExtra(Intent.EXTRA_STREAM, log);
                    }
                }
            } else {
                postMessageText("No Email app found!", false);
            }

            emailIntent.setAction(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                emailIntent.setType("message/rfc822");
            }
            if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(emailIntent);
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        logMenuEvent("common_menu", "feedback_open");
    }

    public void showMenuWithAnimation(View onButton) {
        if (menuLayout != null) {
            menuAdapter.setItems(buildMenuItems());
            menuLayout.showFromView(onButton, 75, true, true);
        }
    }

    private void goHome() {
        logMenuEvent("common_menu", "home_request");
        startActivity(new Intent(getActivity(), PuzzleListActivity.class));
        getActivity().overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        ActivityCompat.finishAffinity(getActivity());
    }

    @Override
    public void onItemSelected(MenuItem item) {
        switch (item.getType()) {
            case LOGIN:
                showLoginDialog();
                break;
            case SHARE:
                shareApp();
                break;
            case RATE:
                showRateDialog(true);
                break;
            case HISTORY:
                setMenuLayoutState(true, false);
                openPuzzleHistory();
                break;
            case OTHER:
                setMenuLayoutState(true, false);
                showAdditionalMenu();
                break;
            case EXIT:
                showExitConfirm(false, true);
                break;
        }
    }

    private void showMusicSoundDialog() {
        if (musicSoundDialog == null) {
            musicSoundDialog = new MusicSoundDialog(getContext(), useDarkTheme, false, new MusicSoundDialog.MusicSoundCallback() {
                @Override
                public void onMusicTrackSelected(String response) {
                }

                @Override
                public void onMusicToggled() {
                }
            });
        }
        musicSoundDialog.show();
    }

    private void openPuzzleHistory() {
        if (!(getActivity() instanceof PuzzleHistoryActivity_ND)) {
            startActivity(new Intent(getContext(), PuzzleHistoryActivity_ND.class));
            getActivity().overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    private void openSortOptions() {
        if (getActivity() instanceof PuzzleListActivity) {
            ((PuzzleListActivity) getActivity()).showSortDialog();
        }
    }

    private void openLink(int resUrl) {
        try {
            String url = getResources().getString(resUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    private void refreshLoginState() {
        if (getActivity() instanceof GameActivityBase) {
            ((GameActivityBase) getActivity()).refreshCoins(true);
        }
    }

    private void setLoadingState(final int messageID, boolean isLoading) {
        if (getActivity() instanceof GameActivityBase) {
            if (isLoading) {
                ((GameActivityBase) getActivity()).hideBodyLoader(0);
            } else {
                ((GameActivityBase) getActivity()).showBodyLoader(0);
            }
        }
        else if (getActivity() instanceof AlternateHostActivity) {
        }
    }

    private void showSignOutDialog() {
        try {
            if (signOutDialog == null) {
                signOutDialog = new ConfirmationDialog(getContext(), useDarkTheme, new ConfirmationDialog.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        if (signOutDialog != null) {
                            signOutDialog.dismiss();
                            if (response.equalsIgnoreCase("Positive")) {
                                performLogout(false);
                            } else if (response.equalsIgnoreCase("Negative")) {
                                performLogout(true);
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
            }

            if (isLoggedIn()) {
                int icon = R.drawable.ic_person_outline_white_48dp;
                UserAccount account = PuzzleListDatabase.getInstance().getAccount();
                if (account != null) {
                    if (account.getProvider().equalsIgnoreCase("google")) {
                        icon = R.drawable.ic_google_logo_48dp;
                    } else if (account.getProvider().equalsIgnoreCase("facebook")) {
                        icon = R.drawable.ic_fb_logo_48dp;
                    }
                }
                signOutDialog.setContent(R.string.please_confirm, R.drawable.ic_delete_forever_white_48dp, R.string.agree_to_sign_out_and_delete_account, R.string.log_out, icon, R.string.logout_and_delete, R.drawable.ic_delete_forever_white_48dp, -1, -1);
                signOutDialog.applyPositiveDefaultStyle();
                signOutDialog.show();
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    private void showLocaleDialog() {
        if (localeDialog == null) {
            localeDialog = new LocaleDialog(getContext(), new LocaleDialog.Listener() {
                @Override
                public void onLanguageSelected(LanguageItem item) {
                    if (item != null) {
                        localeDialog.dismiss();
                        LocaleHelper.setUserLanguage(getActivity(), item.getCode());
                    }
                }
            });
        }
        localeDialog.show();
    }

    private void postMessageById(final int messageID, final boolean isError) {
        if (isOnMainThread()) {
            showMessageById(messageID, isError);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessageById(messageID, isError);
                }
            });
        }
    }

    private void postMessageText(final String message, final boolean isError) {
        if (isOnMainThread()) {
            showMessageText(message, isError);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessageText(message, isError);
                }
            });
        }
    }

    private void signOutCredentials() {
        final CredentialManager credentialManager = CredentialManager.create(getContext());
        if (credentialManager != null) {
            ClearCredentialStateRequest request = new ClearCredentialStateRequest();
            credentialManager.clearCredentialStateAsync(request, new CancellationSignal(), Executors.newSingleThreadExecutor(),
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void result) {
                            handleSuccess(result);
                        }

                        @Override
                        public void onError(ClearCredentialException e) {
                            handleError(e);
                        }

                        public void handleSuccess(Void result) {
                            AppUtility.logDebug("AppCommonSettingsMenuFragment", "SignOut completed!");
                        }

                        public void handleError(ClearCredentialException e) {
                            AppUtility.logDebug("AppCommonSettingsMenuFragment", "SignOut onError! " + e.getMessage());
                        }
                    });
        } else {
            AppUtility.logDebug("AppCommonSettingsMenuFragment", "SignOut Unexpected Error! credentialManager = null");
        }
    }

    private void loginWithFacebook() {
        try {
            LoginManager facebookLoginManager = LoginManager.getInstance();
            facebookCallbackManager = CallbackManager.Factory.create();
            facebookLoginManager.unregisterCallback(facebookCallbackManager);
            facebookLoginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    handleSuccess(loginResult);
                }
                @Override
                public void onCancel() {
                    AppUtility.logDebug("AppCommonSettingsMenuFragment", "FB login onCancel");
                }
                @Override
                public void onError(FacebookException e) {
                    String errorMessage = e.getLocalizedMessage();
                    AppUtility.logDebug("AppCommonSettingsMenuFragment", "FB login onError " + (errorMessage != null ? errorMessage : ""));
                    String errorText = getResources().getString(R.string.unable_to_login_other_errors) + (errorMessage != null ? ("\n" + errorMessage) : "");
                    postMessageText(errorText, true);
                }
                public void handleSuccess(LoginResult loginResult) {
                    AppUtility.logDebug("AppCommonSettingsMenuFragment", "FB login onSuccess");
                    AccessToken token = loginResult.getAccessToken();
                    if (token != null && !token.isExpired()) {
                        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(final JSONObject object, GraphResponse response) {
                                if (object != null) {
                                    UserAccount user = UserAccount.fromJson(object);
                                    if (user != null && user.isValid()) {
                                        PuzzleListDatabase.initInstance(getContext()).setAccount(user);
                                        String userName = getUserName();
                                        if (userName != null && userName.length() > 0) {
                                            postMessageText(getResources().getString(R.string.welcome) + " '" + userName + "'", true);
                                        } else {
                                            postMessageById(R.string.you_are_logged_in, false);
                                        }
                                        completeLogin(new ValueCallback() {
                                            @Override
                                            public void onValue(Object val) {
                                                if (val instanceof Boolean) {
                                                    boolean needReload = (Boolean) val;
                                                    if (needReload) {
                                                    }
                                                }
                                                refreshLoginState();
                                            }
                                        });
                                    } else {
                                        AppUtility.logDebug("AppCommonSettingsMenuFragment", "invalid userInfo");
                                        postMessageById(R.string.unable_to_login_other_errors, false);
                                    }
                                } else {
                                    AppUtility.logDebug("AppCommonSettingsMenuFragment", "null GraphRequest");
                                    postMessageById(R.string.unable_to_login_other_errors, false);
                                }
                            }
                        });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,email,name,first_name,last_name");
                        request.setParameters(parameters);
                        request.executeAsync();
                    } else {
                        AppUtility.logDebug("AppCommonSettingsMenuFragment", "null accessToken or isExpired");
                        postMessageById(R.string.unable_to_login_other_errors, false);
                    }
                }
            });

            List permissions = Arrays.asList("public_profile", "email");
            facebookLoginManager.logInWithReadPermissions(this, permissions);
            logMenuEvent("common_menu", "login_open");
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    private void loginWithGoogle() {
        final GetCredentialRequest googleSignInRequest = buildGoogleSignInRequest();
        if (googleSignInRequest != null) {
            final CredentialManager credentialManager = CredentialManager.create(getContext());
            credentialManager.getCredentialAsync(getContext(), googleSignInRequest, new CancellationSignal(),
                    Executors.newSingleThreadExecutor(), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            handleResult(result);
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            handleError(e);
                        }

                        public void handleResult(GetCredentialResponse result) {
                            handleGoogleCredential(result);
                        }

                        public void handleError(GetCredentialException e) {
                            AppUtility.logDebug("AppCommonSettingsMenuFragment", "GoogleSignIn onError! " + (e.getMessage() != null ? ("\n\n" + e.getMessage()) : ""));
                            String errorText = getResources().getString(R.string.unable_to_login_other_errors) + (e.getMessage() != null ? ("\n\n" + e.getMessage()) : "");
                            postMessageText(errorText, false);
                        }
                    });
        } else {
            AppUtility.logDebug("AppCommonSettingsMenuFragment", "GoogleSignIn Unexpected Error! googleSignInRequest = null");
            postMessageText(getResources().getString(R.string.unable_to_login_other_errors) + "\n\n Error 2418", false);
        }
        logMenuEvent("common_menu", "login_open");
    }

    public void showExitConfirm(final boolean isGoHome, boolean isExit) {
        if (exitDialog == null) {
            exitDialog = new ConfirmationDialog(getContext(), useDarkTheme, new ConfirmationDialog.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    if (exitDialog != null) {
                        if (response.equalsIgnoreCase("Positive")) {
                            ActivityCompat.finishAffinity(getActivity());
                            exitDialog.dismissWithAnimation(false);
                            SettingManager.getInstance(getContext()).scheduleFlush();
                            // Give pending work time to finish before the process ends
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            }, 1750);
                        } else if (response.equalsIgnoreCase("Neutral")) {
                            goHome();
                            exitDialog.dismissWithAnimation(false);
                        } else {
                            exitDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onDismissed() {
                }
            });
        }
        if (isExit) {
            if (isGoHome) {
                exitDialog.setContent(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp, R.string.agree_to_leave_game, R.string.exit, R.drawable.ic_exit_to_app_white_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.home, R.drawable.ic_home_gold_48dp);
                exitDialog.applyPositiveDefaultStyle();
                exitDialog.applyNeutralDefaultStyle();
            } else {
                exitDialog.setContent(R.string.exit_confirm, R.drawable.ic_exit_to_app_white_48dp, R.string.agree_to_exit_app, R.string.exit, R.drawable.ic_exit_to_app_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
                exitDialog.applyPositiveRecommendedStyle();
                exitDialog.applyNeutralRecommendedStyle();
            }
        } else {
            if (isGoHome) {
                exitDialog.setContent(R.string.please_confirm, R.drawable.ic_help_outline_white_48dp, R.string.agree_to_go_to_home_screen, -1, -1, R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.home, R.drawable.ic_home_gold_48dp);
                exitDialog.applyPositiveDefaultStyle();
                exitDialog.applyNeutralDefaultStyle();
            }
        }
        exitDialog.show();
    }

    public void showRateDialog(boolean canShowRateDialog) {
        if (canShowRateDialog) {
            if (rateDialog == null) {
                rateDialog = new ConfirmationDialog(getContext(), useDarkTheme, new ConfirmationDialog.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        if (rateDialog != null) {
                            if (response.equalsIgnoreCase("Neutral")) {
                                rateDialog.dismiss();
                                rateApp();
                            } else if (response.equalsIgnoreCase("Positive")) {
                                rateDialog.dismiss();
                                sendFeedbackEmail(R.string.support_email_subject);
                            } else if (response.equalsIgnoreCase("Negative")) {
                                rateDialog.dismiss();
                                logMenuEvent("common_menu", "ITEM_FAQ");
                                openLink(R.string.app_faq_link);
                            } else {
                                rateDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
            }
            rateDialog.setContent(R.string.rate_us, R.drawable.ic_grade_white_48dp, R.string.rate_game_or_give_feedback, R
                    .string.support, R.drawable.ic_communication_1_white_48dp, R.string.faq, R.drawable.ic_faq_icon_white_48dp, R.string.rate, R.drawable.ic_grade_gold_48dp);
            rateDialog.applyPositiveDefaultStyle();
            rateDialog.applyNeutralDefaultStyle();

            rateDialog.setCloseVisible(true);
            rateDialog.show();
        } else {
            rateApp();
        }
        logMenuEvent("common_menu", "rate_request");
    }

    public void shareApp() {
        SettingManager.getInstance(getContext()).putValue("LastSharedTime", String.valueOf(new Date().getTime()));
        String shareText = getResources().getString(R.string.app_share_link);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        shareIntent.setType("text/plain");
        try {
            startActivity(shareIntent);
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
        logMenuEvent("common_menu", "share_open");
    }

    public void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = new UserLoginConfirmationDialog(getContext(), useDarkTheme, new UserLoginConfirmationDialog.ConfirmationListener() {
                @Override
                public void onOptionSelected(String response) {
                    if (loginDialog != null) {
                        if (response.equalsIgnoreCase("Positive") || response.equalsIgnoreCase("Negative")) {
                            if (isLoggedIn()) {
                                if (response.equalsIgnoreCase("Positive")) {
                                    setMenuLayoutState(true, false);
                                    loginDialog.dismiss();
                                    if (loginDialog.isFooterChecked()) {
                                        showSignOutDialog();
                                    } else {
                                        performLogout(false);
                                    }
                                } else {
                                    loginDialog.dismiss();
                                }
                            } else {
                                if (response.equalsIgnoreCase("Negative")) {
                                    loginWithFacebook();
                                } else {
                                    loginWithGoogle();
                                }
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setMenuLayoutState(true, false);
                                        loginDialog.dismiss();
                                    }
                                }, 150);
                            }
                        } else {
                            loginDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onDismissed() {
                }
            });
        }

        if (isLoggedIn()) {
            int icon = R.drawable.ic_person_outline_white_48dp;
            UserAccount account = PuzzleListDatabase.getInstance().getAccount();
            if (account != null) {
                if (account.getProvider().equalsIgnoreCase("google")) {
                    icon = R.drawable.ic_google_logo_48dp;
                } else if (account.getProvider().equalsIgnoreCase("facebook")) {
                    icon = R.drawable.ic_fb_logo_48dp;
                }
            }
            loginDialog.showContent(R.string.log_out, R.drawable.ic_account_circle_white_48dp, R.string.agree_to_sign_out, R.string.log_out, icon, R.string.cancel, R.drawable.ic_clear_white_48dp);
            String userName = getUserName();
            if (userName != null && userName.length() > 0) {
                String title = getResources().getString(R.string.logout) + " '" + userName + "'";
                loginDialog.setTitleText(title);
            }
            String agreeSignOut = getResources().getString(R.string.agree_to_sign_out);
            if (account != null) {
                agreeSignOut = agreeSignOut.replace("XX", "(" + account.getDisplayName() + ")");
            } else {
                agreeSignOut = agreeSignOut.replace("XX", "");
            }

            loginDialog.setFooter(R.string.delete_my_account, false, false);
            loginDialog.setQuestionText(agreeSignOut);
            loginDialog.stylePositiveButton();
        } else {
            loginDialog.showContent(R.string.login_request, R.drawable.ic_account_circle_white_48dp, R.string.agree_to_sign_in_multiple_providers, R.string.log_in_via_google, R.drawable.ic_google_logo_48dp, R.string.log_in_via_facebook, R.drawable.ic_fb_logo_48dp);
            loginDialog.stylePositiveButton();

            String privacyFootNote = getResources().getString(R.string.privacy_policy_foot_note);
            String privacyPolicy = getResources().getString(R.string.privacy_policy);
            String termsOfUse = getResources().getString(R.string.terms_of_use);
            String privacyLink = getResources().getString(R.string.app_privacy_link);
            String termsLink = getResources().getString(R.string.app_terms_link);
            String linkPrivacy = "<a href=\"" + privacyLink + "\">" + privacyPolicy + "</a>";
            String linkTerms = "<a href=\"" + termsLink + "\">" + termsOfUse + "</a>";
            privacyFootNote = privacyFootNote.replace("XX", linkPrivacy);
            privacyFootNote = privacyFootNote.replace("YY", linkTerms);
            loginDialog.setFooterText(privacyFootNote);
        }
        loginDialog.show();
        logMenuEvent("common_menu", "login_request");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the result to the Facebook login flow
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (menuLayout != null && isVisible()) {
            setMenuLayoutState(false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_app_common_settings_menu, container, false);
        setupViews(layout);
        return layout;
    }
}
