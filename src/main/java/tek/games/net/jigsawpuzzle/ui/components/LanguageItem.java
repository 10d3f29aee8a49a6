package tek.games.net.jigsawpuzzle.ui.components;

/**
 * One row of the language list; it starts selected when its code matches the current language
 * code, ignoring case.
 */
public class LanguageItem {
    private String code;
    private String name;
    private int imageResId;
    private boolean selected;

    public LanguageItem(String selectedCode, String code, String name, int imageResId) {
        this.code = code;
        this.name = name;
        this.imageResId = imageResId;
        // A null code never starts selected, and a null selectedCode matches nothing.
        this.selected = code != null && code.equalsIgnoreCase(selectedCode);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getImageResId() {
        return imageResId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
