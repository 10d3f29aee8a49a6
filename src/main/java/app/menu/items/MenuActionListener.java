package app.menu.items;

/**
 * Implemented by the play screens: the menu fragments and the completion view forward the chosen
 * menu action and short messages to the screen hosting them.
 */
public interface MenuActionListener {
    void onMenuItemSelected(MenuItemType itemType);

    /**
     * Shows a short message; a length of 1 (Toast.LENGTH_LONG) keeps it longer on screen.
     */
    void showMessage(String message, int length);
}
