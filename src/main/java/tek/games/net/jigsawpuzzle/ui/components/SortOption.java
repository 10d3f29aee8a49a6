/*
 * Holds one sort choice for the sort list: the order it stands for, its title string resource, and
 * whether it is the checked one.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import app.puzzle.list.SortOrder;

public class SortOption {
    private boolean checked = false;
    private SortOrder sortOrder;
    private int titleResId;

    /**
     * Starts checked only when its own order matches the currently selected one, so building all
     * options from the same selected order checks the matching ones.
     */
    public SortOption(SortOrder selectedOrder, SortOrder displayedOrder, int titleResId) {
        this.sortOrder = displayedOrder;
        this.titleResId = titleResId;

        this.checked = displayedOrder.matches(selectedOrder);
    }

    public boolean isChecked() {
        return this.checked;
    }
    public int getTitleResId() {
        return this.titleResId;
    }
    public SortOrder getSortOrder() {
        return this.sortOrder;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
