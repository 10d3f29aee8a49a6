package app.menu.items;

/**
 * The actions offered by the in-game menus (home and options menus) and by the common settings
 * menu of the other screens.
 */
public enum MenuItemType {
    HOME,
    TUTORIAL,
    BACKGROUND_IMAGE,
    GHOST_IMAGE,
    PREVIEW_IMAGE,
    MAGIC_ZOOM,
    MUSIC_SOUND,
    SCATTER,
    SWEEP,
    AUTO_PLAY,
    HINT,
    FAQ,
    SUPPORT,
    CONTACT,
    RATE,
    SHARE,
    LOGIN,
    HISTORY,
    OTHER,
    EXIT
}
