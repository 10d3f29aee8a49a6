/*
 * Runs on the UI thread to fill the dialog with the loaded list and with the price and name held
 * by the PuzzleLoadCallback. It then reports TRUE to that loader's callback, or FALSE if updating
 * the views throws.
 */
package app.dialogs;

import java.util.ArrayList;

import app.data.StoreItem;
import app.util.AppUtility;

class ShowDialogTask implements Runnable {
    final PuzzleLoadCallback loader;
    final ArrayList<StoreItem> list;

    ShowDialogTask(PuzzleLoadCallback loader, ArrayList<StoreItem> list) {
        this.loader = loader;
        this.list = list;
    }

    @Override
    public void run() {
        try {
            PuzzleLoadCallback current = this.loader;
            loader.owner.updateContent(this.list, current.coins, current.nameResId);
            if (loader.callback != null) {
                loader.callback.onValue(Boolean.TRUE);
            }
        } catch (Exception e) {
            AppUtility.logException(e);
            if (loader.callback != null) {
                loader.callback.onValue(Boolean.FALSE);
            }
        }

    }
}
