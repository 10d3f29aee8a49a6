/*
 * Runs once the first alternate image has loaded. It picks a random sub-item whose index lies
 * between 0 and count minus 2, so the last sub-item, already loaded into the first alternate, is
 * never chosen. It then loads that sub-item's thumbnail into the second alternate and chains to
 * FlipTagCallback.
 */
package app.puzzle.list;

import java.util.Random;

import app.data.StoreItem;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

class AltThumbnailLoader implements ValueCallback {
    AltThumbnailLoader(ThumbnailLoadedHandler handler) {
        this.handler = handler;
    }
    final ThumbnailLoadedHandler handler;

    @Override
    public void onValue(Object value) {
        int subitemCount = this.handler.item.getSubItems().size();
        StoreItem randomSubItem = (StoreItem) this.handler.item.getSubItems().get(new Random().nextInt(subitemCount - 1));
        this.handler.layout.loadThumbnail(this.handler.layout.altThumbnail2, randomSubItem.getThumbnail(this.handler.layout.context, false, false), false, false, randomSubItem.revealMystery(), false, this.handler.extractColor, this.handler.listener, new FlipTagCallback(this));
    }
}
