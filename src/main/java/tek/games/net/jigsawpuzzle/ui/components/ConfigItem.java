package tek.games.net.jigsawpuzzle.ui.components;

/**
 * One choice in the puzzle config selectors: a style (type 1, icon with a title) or a cut (type
 * 2, piece count with rewards). Selection and the recommended tag are the only mutable state.
 * A cut's image is its last constructor argument, the cut picture shown over the puzzle preview;
 * a style's is its white icon.
 */
public class ConfigItem {
    private String key;
    private int type;
    private int titleResId;
    private int imageRes;
    private int goldImageRes;
    private int heightDp;
    private int topMarginDp;
    private int coins;
    private int stars;
    private int rotatedCoins;
    private int rotatedStars;
    /**
     * Both flags start false; callers set them after construction.
     */
    private boolean selected = false;
    private boolean recommended = false;

    public ConfigItem(String key, int type, int titleResId, int imageRes, int goldImageRes, int heightDp, int topMarginDp,
                      int coins, int stars, int rotatedCoins, int rotatedStars, int previewImageRes) {
        this.key = key;
        this.type = type;
        this.titleResId = titleResId;
        // For a cut (type 2) imageRes is dropped and previewImageRes kept; for any other type
        // previewImageRes is dropped.
        this.imageRes = type == 2 ? previewImageRes : imageRes;
        this.goldImageRes = goldImageRes;
        this.heightDp = heightDp;
        this.topMarginDp = topMarginDp;
        this.coins = coins;
        this.stars = stars;
        this.rotatedCoins = rotatedCoins;
        this.rotatedStars = rotatedStars;
    }

    public String getKey() {
        return key;
    }

    public int getType() {
        return type;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getGoldImageRes() {
        return goldImageRes;
    }

    public int getHeightDp() {
        return heightDp;
    }

    public int getTopMarginDp() {
        return topMarginDp;
    }

    public int getCoins() {
        return coins;
    }

    public int getStars() {
        return stars;
    }

    public int getRotatedCoins() {
        return rotatedCoins;
    }

    public int getRotatedStars() {
        return rotatedStars;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A recommended item shows a tag label in the selector.
     */
    public boolean hasTag() {
        // There is no separate tag field: the tag follows the recommended flag.
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }
}
