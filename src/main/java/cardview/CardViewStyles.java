/*
 * Holds fixed integer IDs for the card view's base, default, dark and light styles.
 */
package cardview;

public abstract class CardViewStyles {
    public static final int Base_CardView = 2131951644;
    public static final int CardView = 2131951915;
    public static final int CardView_Dark = 2131951916;
    public static final int CardView_Light = 2131951917;
}
