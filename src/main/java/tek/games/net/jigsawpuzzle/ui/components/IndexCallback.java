/*
 * Declares a callback that receives one int value.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public interface IndexCallback
{
    void onIndex(int value);
}
