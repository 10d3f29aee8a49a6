/*
 * Runs after the primary thumbnail is shown. It saves the layout's dominant color under the item's
 * uuid, so the next bind reuses it instead of extracting it again. Then, for animated items with
 * at least two sub-items in a flippable layout, it loads the last sub-item's thumbnail into the
 * first alternate image and continues the chain through AltThumbnailLoader. Null sub-items count
 * as zero.
 */
package app.puzzle.list;

import app.data.StoreItem;
import app.util.IntCounterStore;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

class ThumbnailLoadedHandler implements ValueCallback {
    final PuzzleListItemLayout layout;
    final StoreItem item;
    final boolean extractColor;
    final PuzzleListItemLayout.ItemActionListener listener;

    ThumbnailLoadedHandler(PuzzleListItemLayout layout, StoreItem item, boolean extractColor, PuzzleListItemLayout.ItemActionListener listener) {
        this.layout = layout;
        this.item = item;
        this.extractColor = extractColor;
        this.listener = listener;
    }

    @Override
    public void onValue(Object value) {
        IntCounterStore.getInstance(this.layout.context).setCount(this.item.getUuid(), this.layout.dominantColor);

        int subItemCount = item.getSubItems() == null ? 0 : item.getSubItems().size();

        if (subItemCount > 1 && this.item.isThumbnailAnimated() && this.layout.flippable && this.layout.altThumbnail1 != null) {
            StoreItem lastSubItem = (StoreItem) this.item.getSubItems().get(subItemCount - 1);
            this.layout.loadThumbnail(this.layout.altThumbnail1, lastSubItem.getThumbnail(this.layout.context, false, false), false, false, lastSubItem.revealMystery(), false, this.extractColor, this.listener, new AltThumbnailLoader(this));
        }
    }
}
