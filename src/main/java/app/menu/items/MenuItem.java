package app.menu.items;

/**
 * One entry of a menu list: its action, title and icon. A two-state entry carries a second
 * title/icon pair and shows the first pair while its state is on; an entry may also carry a short
 * badge text (e.g. the number of hints left).
 */
public class MenuItem {
    private final MenuItemType type;
    private final int titleResId;
    private final int iconResId;
    private final int offTitleResId;
    private final int offIconResId;
    private final boolean on;
    private final String badgeText;

    public MenuItem(MenuItemType type, int titleResId, int iconResId) {
        this(type, titleResId, iconResId, titleResId, iconResId, true);
    }

    public MenuItem(MenuItemType type, int titleResId, int iconResId, String badgeText) {
        this(type, titleResId, iconResId, titleResId, iconResId, true, badgeText);
    }

    public MenuItem(MenuItemType type, int titleResId, int iconResId, int offTitleResId, int offIconResId, boolean on) {
        this(type, titleResId, iconResId, offTitleResId, offIconResId, on, null);
    }

    private MenuItem(MenuItemType type, int titleResId, int iconResId, int offTitleResId, int offIconResId, boolean on, String badgeText) {
        this.type = type;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.offTitleResId = offTitleResId;
        this.offIconResId = offIconResId;
        this.on = on;
        this.badgeText = badgeText;
    }

    public MenuItemType getType() {
        return type;
    }

    public int getTitleResId() {
        return on ? titleResId : offTitleResId;
    }

    public int getIconResId() {
        return on ? iconResId : offIconResId;
    }

    public String getBadgeText() {
        return badgeText;
    }
}
