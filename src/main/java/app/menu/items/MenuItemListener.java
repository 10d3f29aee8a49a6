package app.menu.items;

/**
 * Told by MenuAdapter when the player taps a menu entry.
 */
public interface MenuItemListener {
    void onItemSelected(MenuItem item);
}
