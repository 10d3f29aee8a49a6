package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Receives taps on store product tiles.
 */
public interface ProductClickListener {
    /**
     * Called with the ProductItem bound to the tapped tile.
     */
    void onProductClick(ProductItem product);
}
