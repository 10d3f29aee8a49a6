package app.puzzle.list;

import app.data.PuzzleCategory;
import app.data.StoreItem;

/**
 * Receives the taps of the puzzle lists and grids.
 */
public interface PuzzleItemListener {
    /**
     * The delete mark of a cell was tapped (only deletable items show it).
     */
    void onDeleteTapped(StoreItem item);

    /**
     * The "view all" link of a section row was tapped.
     */
    void onPuzzleListChanged(PuzzleCategory section);

    /**
     * A cell was tapped; sectionUuid is the uuid the list was built for ("" for a plain grid).
     */
    void onItemTapped(StoreItem item, String sectionUuid);
}
