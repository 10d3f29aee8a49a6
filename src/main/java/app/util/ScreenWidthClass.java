/*
 * Names coarse screen-width buckets, with UNKNOWN as the fallback when a stored name cannot be
 * parsed.
 */
package app.util;

public enum ScreenWidthClass {
	UNKNOWN("UNKNOWN"),
	COMPACT("COMPACT"),
	OKAY("OKAY"),
	WIDE("WIDE"),
	WIDER("WIDER"),
	WIDEST("WIDEST");

	private final String Label;

	ScreenWidthClass(String label) {
		Label = label;
	}

	/**
	 * Matching is case-sensitive: "WIDE" parses, while "wide" or null gives UNKNOWN.
	 */
	public static ScreenWidthClass parseOrUnknown(String value) {
		try {
			return ScreenWidthClass.valueOf(value);
		} catch (Exception e) {
			return UNKNOWN;
		}
	}

	public boolean equalsLabel(ScreenWidthClass value) {
		return Label.equalsIgnoreCase(value.Label);
	}
}
