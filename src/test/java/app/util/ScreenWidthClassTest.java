/*
 * Checks that parseOrUnknown accepts a stored name only in its exact case and returns UNKNOWN for
 * other text or null.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScreenWidthClassTest {
    @Test
    public void storedNamesParseExactlyAndAnythingElseIsUnknown() {
        assertEquals(ScreenWidthClass.WIDER, ScreenWidthClass.parseOrUnknown("WIDER"));
        assertEquals(ScreenWidthClass.UNKNOWN, ScreenWidthClass.parseOrUnknown("wider"));
        assertEquals(ScreenWidthClass.UNKNOWN, ScreenWidthClass.parseOrUnknown(null));
    }
}
