/*
 * Names the three sides a label can sit on and maps between them and text; fromString matches
 * case-insensitively and returns the caller's default for null or unmatched input, while toString
 * gives back the stored upper-case name.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public enum LabelSide {
    BOTTOM("BOTTOM"),
    RIGHT("RIGHT"),
    LEFT("LEFT");

    private final String value;

    private LabelSide(String value) {
        this.value = value;
    }

    /**
     * For example "left" gives LEFT, while "top" or null gives defaultValue.
     */
    public static LabelSide fromString(String value, LabelSide defaultValue) {
        if (value != null) {
            if (value.equalsIgnoreCase("LEFT"))
                return LEFT;
            else if (value.equalsIgnoreCase("RIGHT"))
                return RIGHT;
            else if (value.equalsIgnoreCase("BOTTOM"))
                return BOTTOM;
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
