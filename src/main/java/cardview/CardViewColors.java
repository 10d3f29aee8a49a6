/*
 * Holds fixed integer IDs for the card view's four background and shadow color resources.
 */
package cardview;

public abstract class CardViewColors {
    public static final int cardview_dark_background = 2131099723;
    public static final int cardview_light_background = 2131099724;
    public static final int cardview_shadow_end_color = 2131099725;
    public static final int cardview_shadow_start_color = 2131099726;
}
