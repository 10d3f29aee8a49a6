/*
 * Sort modes for puzzle lists, each with its own label. matches compares labels ignoring case; all
 * five labels differ, so it is true only for the same constant, and a null argument throws
 * NullPointerException.
 */
package app.puzzle.list;

public enum SortOrder {
    DEFAULT("DEFAULT"),
    ALPHABETICALLY("ALPHABETICALLY"),
    DEFAULT_COMPLETED_LAST("COMPLETED_LAST"),
    MOST_POPULAR_FIRST_COMPLETED_LAST("MOST_POPULAR_FIRST"),
    NEWEST_FIRST_COMPLETED_LAST("NEWEST_FIRST");

    public boolean matches(SortOrder other) {
        return label.equalsIgnoreCase(other.label);
    }

    private SortOrder(final String label) {
        this.label = label;
    }

    private final String label;

}
