/*
 * Declares a callback that receives one untyped value.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public interface ValueCallback
{
    void onValue(Object value);
}
