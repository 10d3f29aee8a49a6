/*
 * Declares an empty abstract base class with no members.
 */
package tek.games.net.jigsawpuzzle.ui.components;

public abstract class BaseComponent
{
}
