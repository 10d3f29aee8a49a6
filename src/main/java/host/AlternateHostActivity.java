package host;

import app.base.BaseBannerActivity;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

/**
 * Base of the puzzle play screens. It inherits the banner-gap theme, locale, immersive and splash
 * handling of BaseBannerActivity; menus, fragments and dialogs shown over a play screen reach it
 * through these host calls, the same ones GameActivityBase offers to the other screens.
 */
public abstract class AlternateHostActivity extends BaseBannerActivity {

    public AlternateHostActivity() {
        super();
    }

    /**
     * Records why the player is leaving the play screen ("home", "exit", "next"...), so the
     * completion view can report it.
     */
    public abstract void setNavigationReason(String reason);

    /**
     * Shows a message dialog with an optional footer; the callback runs once it is dismissed.
     */
    public abstract void showMessageDialog(String message, String footerText, ValueCallback callback);

    /**
     * Takes a string resource id; showToastOnUi takes the text. Both take an explicit duration.
     */
    public abstract void showToastResDuration(int messageResId, long duration);

    public abstract void showToastOnUi(String message, long duration);
}
