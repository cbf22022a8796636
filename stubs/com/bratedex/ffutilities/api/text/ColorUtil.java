// Stand-in for FF Utilities' ColorUtil: parses hex colours.
package com.bratedex.ffutilities.api.text;

public final class ColorUtil {
    private ColorUtil() {}

    /** {@code #RRGGBB} or {@code RRGGBB} as opaque ARGB; eight digits keep their alpha; anything else gives the fallback. */
    public static int parseHex(String hex, int fallback) {
        if (hex == null) return fallback;
        String digits = hex.trim().startsWith("#") ? hex.trim().substring(1) : hex.trim();
        if (!digits.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) return fallback;
        int value = (int) Long.parseLong(digits, 16);
        return digits.length() == 6 ? 0xFF000000 | value : value;
    }
}
