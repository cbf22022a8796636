package com.bratedex.ffitemweight.api;

import com.bratedex.ffitemweight.CapacityHelper;
import com.bratedex.ffitemweight.Config;
import com.bratedex.ffitemweight.EncumbranceManager;
import com.bratedex.ffitemweight.WeightManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Public server-safe facade for weight, category, encumbrance, and capacity data. */
public final class ItemWeightAPI {

    /**
     * Static-only facade; it is never instantiated.
     */
    private ItemWeightAPI() {}

    // ═══════════════════ Item weight ═══════════════════

    /** Configured unit weight for an item, or the default weight when the item is null. */
    public static double getUnitWeight(Item item) {
        // A null item gets the configured default instead of a table lookup.
        if (item == null) return Config.DEFAULT_WEIGHT.get();
        return WeightManager.getUnitWeight(item);
    }

    /** Full stack weight; 0 for null or empty stacks. */
    public static double getWeight(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0.0;
        return WeightManager.getWeight(stack);
    }

    // ═══════════════════ Item weight category ═══════════════════

    /** Cosmetic item weight category for a weight value. */
    public static WeightCategory getItemWeightCategory(double weight) {
        // If the lookup returns null, from() yields an "Unknown" category with no upper bound, so
        // callers never get null.
        return WeightCategory.from(WeightManager.getWeightCategoryInfo(weight));
    }

    /** Cosmetic item weight category for an item stack. */
    public static WeightCategory getItemWeightCategory(ItemStack stack) {
        return getItemWeightCategory(getWeight(stack));
    }

    /** Cosmetic item weight category name for a weight value. */
    public static String getItemWeightCategoryName(double weight) {
        return getItemWeightCategory(weight).name();
    }

    /** Cosmetic item weight category color for a weight value. */
    public static int getItemWeightCategoryColor(double weight) {
        return getItemWeightCategory(weight).color();
    }

    /**
     * All configured cosmetic item weight categories.
     * Empty when no categories are configured.
     */
    public static List<WeightCategory> getItemWeightCategories() {
        // Each call builds a new unmodifiable list. An empty config returns the shared empty list.
        List<Config.Category> raw = Config.parseCategories();
        if (raw.isEmpty()) return List.of();
        List<WeightCategory> out = new ArrayList<>(raw.size());
        for (Config.Category c : raw) out.add(WeightCategory.from(c));
        return Collections.unmodifiableList(out);
    }

    // ═══════════════════ Player totals ═══════════════════

    /** Whether automatic player encumbrance tracking is currently enabled. */
    public static boolean isPlayerWeightTrackingEnabled() {
        return Config.TRACK_PLAYER_WEIGHT.get();
    }

    /** Total carried weight for a player; 0 when the player is null. */
    public static double getPlayerTotalWeight(Player player) {
        if (player == null) return 0.0;
        return WeightManager.getPlayerTotalWeight(player);
    }

    // ═══════════════════ Player encumbrance ═══════════════════

    /**
     * Returns the configured encumbrance band for the player's current total weight.
     * <p>
     * If the player is null, this returns {@link EncumbranceManager#unknown()}
     * instead of {@code null}.
     * </p>
     */
    public static EncumbranceLevel getPlayerEncumbrance(Player player) {
        // Returning unknown() instead of null lets level() and displayName() below be called
        // without a check.
        if (player == null) return EncumbranceManager.unknown();
        return WeightManager.getPlayerEncumbrance(player);
    }

    /** Current configured encumbrance level for a player. */
    public static int getPlayerEncumbranceLevel(Player player) {
        return getPlayerEncumbrance(player).level();
    }

    /** Encumbrance display name for the player's current band. */
    public static String getPlayerEncumbranceName(Player player) {
        return getPlayerEncumbrance(player).displayName();
    }

    /** Configured encumbrance band for an arbitrary total weight. */
    public static EncumbranceLevel getEncumbranceCategory(double totalWeight, Player player) {
        return WeightManager.getEncumbranceCategoryInfo(totalWeight, player);
    }

    /** Configured encumbrance band for an arbitrary total weight, without a player to scale capacity. */
    public static EncumbranceLevel getEncumbranceCategory(double totalWeight) {
        // Passing a null player leaves the capacities unscaled.
        return getEncumbranceCategory(totalWeight, null);
    }

    /** All configured encumbrance levels. */
    public static List<EncumbranceLevel> getEncumbranceLevels() {
        return EncumbranceManager.levels();
    }

    /** Legacy encumbrance category view derived from configured levels. */
    @Deprecated
    public static List<WeightCategory> getEncumbranceCategories() {
        // Each level's capacity becomes the category's maxWeight.
        List<EncumbranceLevel> raw = getEncumbranceLevels();
        List<WeightCategory> out = new ArrayList<>(raw.size());
        for (EncumbranceLevel c : raw) out.add(c.toWeightCategory());
        return Collections.unmodifiableList(out);
    }

    /** Whether the player is at least the configured severity level. */
    public static boolean isPlayerEncumbranceAtLeast(Player player, int level) {
        // A null player is never "at least" any level, even though getPlayerEncumbranceLevel(null)
        // would return the unknown band's level.
        if (player == null) return false;
        return getPlayerEncumbranceLevel(player) >= level;
    }

    /** Legacy compatibility: accepts numeric names like {@code "3"} and exact display names. */
    public static boolean isPlayerEncumbranceAtLeast(Player player, String categoryName) {
        if (player == null || categoryName == null || categoryName.isBlank()) return false;
        // Numeric parsing is tried first, so a display name that is itself a number, such as "3",
        // is read as level 3 and never looked up by name. Only the parsed form is trimmed; byName
        // gets the string as passed.
        try {
            return isPlayerEncumbranceAtLeast(player, Integer.parseInt(categoryName.trim()));
        } catch (NumberFormatException ignore) {
            EncumbranceLevel target = EncumbranceManager.byName(categoryName);
            // An unmatched name gives false.
            return target != null && getPlayerEncumbranceLevel(player) >= target.level();
        }
    }

    /** Whether the player's total weight exceeds the configured capacity for a level. */
    public static boolean isPlayerOverLevel(Player player, int level) {
        if (player == null) return false;
        EncumbranceLevel match = EncumbranceManager.byLevel(level);
        // The comparison is strict: with a threshold of 100, a weight of 100 is not over and 100.5
        // is.
        double threshold = CapacityHelper.scaleThreshold(match.capacity(), player);
        return getPlayerTotalWeight(player) > threshold;
    }

    /** Legacy compatibility: accepts a level name and resolves its configured capacity. */
    @Deprecated
    public static boolean isPlayerOverCategory(Player player, String categoryName) {
        if (player == null || categoryName == null || categoryName.isBlank()) return false;
        EncumbranceLevel match = EncumbranceManager.byName(categoryName);
        // An unknown name gives false before any capacity lookup.
        if (match == null) return false;
        return isPlayerOverLevel(player, match.level());
    }

    // ═══════════════════ Capacity scaling ═══════════════════

    public static boolean isCapacityScalingEnabled() {
        return Config.CAPACITY_SCALING_ENABLED.get();
    }

    /** Capacity multiplier currently granted to a player; 1 when the player is null. */
    public static double getPlayerCapacityMultiplier(Player player) {
        // 1.0 is the identity for a multiplier, so it leaves a threshold unchanged.
        if (player == null) return 1.0;
        return WeightManager.getPlayerCapacityMultiplier(player);
    }

    /** Flat capacity bonus currently granted to a player; 0 when the player is null. */
    public static double getPlayerCapacityFlatBonus(Player player) {
        // 0.0 adds nothing to a threshold.
        if (player == null) return 0.0;
        return WeightManager.getPlayerCapacityFlatBonus(player);
    }

    /** Applies player capacity scaling to a base encumbrance threshold. */
    public static double scaleThreshold(double baseThreshold, Player player) {
        return CapacityHelper.scaleThreshold(baseThreshold, player);
    }

    /** Equipment capacity bonus contributed by an item stack. */
    public static double getEquipmentCapacityBonus(ItemStack stack) {
        return CapacityHelper.getEquipmentCapacityBonus(stack);
    }

    /** Whether an item contributes equipment capacity bonuses. */
    public static boolean isCapacityEquipment(ItemStack stack) {
        return CapacityHelper.isCapacityEquipment(stack);
    }

    // ═══════════════════ Effects ═══════════════════

    public static boolean areEncumbranceEffectsEnabled() {
        return Config.ENCUMBRANCE_EFFECTS_ENABLED.get();
    }

    public static boolean areEncumbranceAttributesEnabled() {
        return Config.ENCUMBRANCE_ATTRIBUTES_ENABLED.get();
    }

    // ═══════════════════ Misc ═══════════════════

    /** Drops a player's cached total so it gets recomputed. */
    public static void invalidatePlayerCache(Player player) {
        WeightManager.invalidatePlayerCache(player);
    }

    /** Whether the server-side weight table has been computed. */
    public static boolean isWeightTableReady() {
        return WeightManager.isServerComputed();
    }

    /** Items that fell back to the default weight. */
    public static Set<Item> getFallbackItems() {
        return WeightManager.getFallbackItems();
    }
}
