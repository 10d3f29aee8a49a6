/*
 * Callbacks a history row fires to preview, open, save or share a completed puzzle.
 */
package puzzle.history;

import app.data.CompletedPuzzle;

public interface HistoryActionListener {
    void onPreview(CompletedPuzzle item);
    void onOpen(CompletedPuzzle item);
    void onSave(CompletedPuzzle item);
    void onShare(CompletedPuzzle item);
}
