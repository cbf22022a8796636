/*
 * Immutable name, max-weight and color triple for one cosmetic item-weight category, built
 * directly or from a Config.Category through from(). A null name becomes "Unknown".
 */
package com.bratedex.ffitemweight.api;

import com.bratedex.ffitemweight.Config;

/**
 * Immutable view of a single cosmetic item-weight category
 *
 * <p>Player-encumbrance logic uses {@link EncumbranceLevel}.</p>
 */
public final class WeightCategory {

    private final String name;
    private final double maxWeight;
    private final int    color;

    public WeightCategory(String name, double maxWeight, int color) {
        this.name      = name != null ? name : "Unknown";
        this.maxWeight = maxWeight;
        this.color     = color;
    }

    /** Convert from the config-layer {@link Config.Category}. */
    public static WeightCategory from(Config.Category cat) {
        // A null config category yields a catch-all "Unknown" entry whose maximum is
        // Double.MAX_VALUE.
        if (cat == null) return new WeightCategory("Unknown", Double.MAX_VALUE, 0xFFFFFFFF);
        return new WeightCategory(cat.name, cat.maxWeight, cat.color);
    }

    public String name()       { return name; }
    public double maxWeight()  { return maxWeight; }
    public int    color()      { return color; }
    public int    rgb()        { return color & 0xFFFFFF; }

    @Override
    public String toString() {
        // The hex color is unpadded; for example, 0x00FF00 prints as "ff00".
        return "WeightCategory{name='" + name + "', maxWeight=" + maxWeight
                + ", color=#" + Integer.toHexString(color) + "}";
    }
}
