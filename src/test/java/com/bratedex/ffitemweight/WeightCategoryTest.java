/*
 * Checks that a weight maps to the first category whose maximum holds it, and that weights above
 * every maximum fall to the last category.
 */
package com.bratedex.ffitemweight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WeightCategoryTest {

    @Test
    void firstCategoryWhoseMaxHoldsTheWeightWinsAndTheLastCatchesTheRest() {
        assertEquals("Weightless", WeightManager.getWeightCategory(0.0));
        assertEquals("Featherweight", WeightManager.getWeightCategory(1.0));
        // 1.01 is just over Featherweight's limit of 1.0, so it moves on to the next category.
        assertEquals("Ultralight", WeightManager.getWeightCategory(1.01));
        assertEquals(0xFFFFE8AA, WeightManager.getWeightCategoryColor(40.0));
        // 5,000,000 is above every category's maximum, so it lands in the last one.
        assertEquals("Unliftable", WeightManager.getWeightCategory(5_000_000.0));
    }
}
