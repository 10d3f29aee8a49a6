/*
 * Maps the activity theme's puzzle_play screen-type attribute to one of five layout categories,
 * falling back to UNKNOWN.
 */
package app.util;

import android.app.Activity;
import android.content.res.TypedArray;

import tek.games.net.jigsawpuzzle.R;

public enum ScreenType {
    UNKNOWN(0), PHONE_PORTRAIT(1), TABLET_PORTRAIT(2), PHONE_LANDSCAPE(3),
    TABLET_LANDSCAPE(4);

    /**
     * Numeric code matching the attribute values that fromActivity switches on.
     */
    private final int screenType;

    ScreenType(int screenType) {
        this.screenType = screenType;
    }

    public static ScreenType fromActivity(Activity activity) {
        try {
            ScreenType value = ScreenType.UNKNOWN;
            TypedArray typedArray = activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
            // attribute 8 of puzzle_play holds the screen type
            int attrScreenType = (int) typedArray.getDimension(8, 0f);

            // The dimension is truncated to int, so 2.0 gives TABLET_PORTRAIT; a missing attribute
            // reads 0 and stays UNKNOWN, as do values outside 1 to 4.
            switch (attrScreenType) {
                case 1:
                    value = ScreenType.PHONE_PORTRAIT;
                    break;
                case 2:
                    value = ScreenType.TABLET_PORTRAIT;
                    break;
                case 3:
                    value = ScreenType.PHONE_LANDSCAPE;
                    break;
                case 4:
                    value = ScreenType.TABLET_LANDSCAPE;
                    break;
                default:
                    break;
            }
            return value;
        } catch (Exception e) {
            // Any failure, such as a null activity, also yields UNKNOWN.
            return ScreenType.UNKNOWN;
        }
    }
}
