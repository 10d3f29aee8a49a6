/*
 * Final step of the thumbnail chain: after the second alternate image loads, it copies the item's
 * flip interval onto the flipper and tags it CAN_FLIP, which startFlipping requires.
 */
package app.puzzle.list;

import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

class FlipTagCallback implements ValueCallback {
    FlipTagCallback(AltThumbnailLoader loader) {
        this.loader = loader;
    }
    final AltThumbnailLoader loader;

    @Override
    public void onValue(Object value) {
        this.loader.handler.layout.thumbnailFlipper.setFlipInterval(this.loader.handler.item.getAnimateThumbnail());
        this.loader.handler.layout.thumbnailFlipper.setTag("CAN_FLIP");
    }
}
