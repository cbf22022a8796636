/*
 * Computes the player's carry-capacity threshold as the base times a level multiplier, plus a flat
 * bonus summed from worn armor, matched accessory ids and two enchantments. Each part has its own
 * config gate and falls back to a neutral value (1.0 multiplier, 0.0 bonus) when disabled or when
 * a lookup or evaluation fails. The multiplier comes from a config formula with {level} and
 * {maxLevel} substituted and evaluated by the nested recursive-descent Parser. Armor pieces give a
 * clamped inverse of their armor and toughness, unless an item-id override supplies the value.
 * matchBonus is package-visible and also drives the accessory rule matching in AccessoriesCompat.
 */
package com.bratedex.ffitemweight;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Computes the effective carry-capacity threshold scaled by XP level, worn armor,
 *  equipped accessories and enchantments. Scaling is gated by config. */
public final class CapacityHelper {

    /**
     * Resource keys resolved against the level's enchantment registry in getEnchantmentBonus.
     */
    public static final ResourceKey<Enchantment> BURDEN_BEARING = ResourceKey.create(
            Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("ffitemweight", "burden_bearing"));
    public static final ResourceKey<Enchantment> CRUSHING_LOAD = ResourceKey.create(
            Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("ffitemweight", "crushing_load"));

    private CapacityHelper() {}

    /** Base threshold times level multiplier, plus flat bonus. Returns base when disabled. */
    public static double scaleThreshold(double baseThreshold, Player player) {
        // Master switch; a null player also gets the base back unchanged.
        if (!Config.CAPACITY_SCALING_ENABLED.get() || player == null) return baseThreshold;
        // Example: base 100, multiplier 1.5 and flat bonus 10 give 100 * 1.5 + 10 = 160.
        return baseThreshold * getLevelMultiplier(player) + getFlatBonus(player);
    }

    /** Multiplier from XP level via the configured formula. Returns 1.0 on error or disabled level scaling. */
    public static double getLevelMultiplier(Player player) {
        if (!Config.CAPACITY_LEVEL_SCALING_ENABLED.get()) return 1.0;

        // maxLevel is at least 1 and the level is clamped into [0, maxLevel], so levels past the
        // cap count as the cap.
        int maxLevel = Math.max(1, Config.CAPACITY_MAX_LEVEL.get());
        int level = Math.min(Math.max(0, player.experienceLevel), maxLevel);

        String formula = Config.CAPACITY_LEVEL_FORMULA.get();
        if (formula == null || formula.isBlank()) return 1.0;

        // Spaces are stripped because the Parser does not skip whitespace. Example: "1 + {level} /
        // {maxLevel}" at level 15 with max 30 becomes "1+15/30", which evaluates to 1.5.
        String expr = formula.replace("{level}", Integer.toString(level))
                .replace("{maxLevel}", Integer.toString(maxLevel))
                .replace(" ", "");

        try {
            double result = eval(expr);
            // Division by zero yields Infinity or NaN rather than throwing, so those results, like
            // zero or negatives, fall back to 1.0 and the multiplier can never zero out or flip
            // the threshold.
            if (Double.isNaN(result) || Double.isInfinite(result) || result <= 0) {
                return 1.0;
            }
            return result;
        } catch (Exception e) {
            FFItemWeight.LOGGER.warn("Invalid capacity level formula '{}': {}", formula, e.getMessage());
            return 1.0;
        }
    }
    
    /** Flat capacity bonus from armor, accessories, and enchantments. */
    public static double getFlatBonus(Player player) {
        double bonus = 0.0;
        bonus += getArmorAndOverrideBonus(player);   // armor + explicit item-id overrides (opt-in)
        bonus += getAccessoryBonus(player);          // accessories + Curios
        bonus += getEnchantmentBonus(player);        // burden_bearing / crushing_load
        return bonus;
    }

    /** Sum of equipment bonuses across all worn armor pieces. */
    private static double getArmorAndOverrideBonus(Player player) {
        if (!Config.ARMOR_CAPACITY_ENABLED.get()) return 0.0; // opt-in
        double total = 0.0;
        // Only the four armor slots are counted; items in the hands contribute nothing here.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!stack.isEmpty()) total += getEquipmentCapacityBonus(stack);
        }
        return total;
    }

    /** Bonus for one stack: override wins; else clamped inverse of armor plus clamped inverse
     *  of toughness; zero when gated off. */
    public static double getEquipmentCapacityBonus(ItemStack stack) {
        if (stack.isEmpty()) return 0.0;
        // Gates are rechecked because this public method can be called on its own, not only
        // through getFlatBonus.
        if (!Config.CAPACITY_SCALING_ENABLED.get() || !Config.ARMOR_CAPACITY_ENABLED.get()) return 0.0; // opt-in

        // Overrides are parsed from config again on every call.
        Map<ResourceLocation, Double> overrides =
                parseIdBonusMap(Config.EQUIPMENT_CAPACITY_OVERRIDES.get());
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // An override is returned as-is, without clamping, and an override of 0 suppresses the
        // computed armor bonus.
        if (id != null && overrides.containsKey(id)) {
            return overrides.get(id);
        }

        // Armor value — dedicated ArmorItem plus generic ARMOR attribute.
        double armor = 0.0;
        double toughness = 0.0;
        Item item = stack.getItem();
        if (item instanceof ArmorItem armorItem) {
            armor = armorItem.getDefense();
            toughness = armorItem.getToughness();
        }
        // The larger of the two sources is kept rather than their sum, so defense that shows up
        // both on the item and as an attribute modifier is counted once.
        armor = Math.max(armor, sumArmorAttribute(stack, Attributes.ARMOR));
        toughness = Math.max(toughness, sumArmorAttribute(stack, Attributes.ARMOR_TOUGHNESS));

        double total = 0.0;
        if (armor > 0) {
            // Inverse scaling gives lighter armor the larger bonus: an inverse base of 20 over
            // armor 8 gives 2.5, which is then clamped to the configured min and max.
            double inv = Config.ARMOR_INVERSE_BASE.get() / armor;
            inv = Math.max(Config.ARMOR_CAPACITY_MIN_BONUS.get(),
                    Math.min(Config.ARMOR_CAPACITY_MAX_BONUS.get(), inv));
            total += inv;
        }
        if (toughness > 0) {
            // Toughness is already positive here; the 0.1 floor caps the quotient for tiny values,
            // and the lower clamp is 0 rather than the configured minimum.
            double tInv = Config.ARMOR_TOUGHNESS_INVERSE_BASE.get() / Math.max(toughness, 0.1);
            tInv = Math.max(0.0, Math.min(Config.ARMOR_CAPACITY_MAX_BONUS.get(), tInv));
            total += tInv;
        }
        return total;
    }

    /** True if the stack is armor, has a matching override id, or carries armor/toughness modifiers. */
    public static boolean isCapacityEquipment(ItemStack stack) {
        // ArmorItem instances qualify even when their defense is zero.
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof ArmorItem) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id != null && parseIdBonusMap(Config.EQUIPMENT_CAPACITY_OVERRIDES.get()).containsKey(id)) {
            return true;
        }
        // Items with armor or toughness attribute modifiers count as equipment.
        return sumArmorAttribute(stack, Attributes.ARMOR) > 0
                || sumArmorAttribute(stack, Attributes.ARMOR_TOUGHNESS) > 0;
    }

    /**
     * Sums only ADD_VALUE modifiers for the given attribute, so multiplied modifiers are ignored;
     * any exception yields 0.
     */
    private static double sumArmorAttribute(ItemStack stack, Holder<Attribute> attr) {
        try {
            double sum = 0.0;
            for (ItemAttributeModifiers.Entry entry : stack.getAttributeModifiers().modifiers()) {
                if (!entry.attribute().equals(attr)) continue;
                AttributeModifier mod = entry.modifier();
                if (mod.operation() != AttributeModifier.Operation.ADD_VALUE) continue;
                sum += mod.amount();
            }
            return sum;
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /** Matched accessory id bonuses from Accessories, or from Curios when Accessories is not used. */
    private static double getAccessoryBonus(Player player) {
        // An empty rule list disables the accessory bonus even when an accessory mod is loaded.
        List<? extends String> raw = Config.ACCESSORY_CAPACITY_BONUSES.get();
        if (raw == null || raw.isEmpty()) return 0.0;

        boolean useAccessories = Config.INCLUDE_ACCESSORIES.get() && AccessoriesCompat.isAccessoriesLoaded();
        boolean useCurios = Config.INCLUDE_CURIOS.get() && CuriosCompat.isCuriosLoaded();

        // Accessories takes precedence, so Curios slots are read only when Accessories is not in
        // use and no item is counted from both.
        if (useAccessories) {
            return sumBonusForAccessories(player, raw);
        }
        if (useCurios) {
            return sumBonusForCurios(player, raw);
        }
        return 0.0;
    }

    private static double sumBonusForAccessories(Player player, List<? extends String> rules) {
        try {
            return AccessoriesCompat.sumCapacityBonus(player, rules);
        } catch (Throwable t) {
            return 0.0;
        }
    }

    private static double sumBonusForCurios(Player player, List<? extends String> rules) {
        try {
            return CuriosCompat.sumCapacityBonus(player, rules);
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /** Net capacity change from burden_bearing (positive) and crushing_load (negative). */
    private static double getEnchantmentBonus(Player player) {
        double bonus = 0.0;
        try {
            HolderLookup.RegistryLookup<Enchantment> lookup =
                    player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            Holder<Enchantment> bearing = lookup.getOrThrow(BURDEN_BEARING);
            Holder<Enchantment> crushing = lookup.getOrThrow(CRUSHING_LOAD);

            // The level comes from EnchantmentHelper for the player as an entity, not from a
            // single stack.
            int bearingLevel = EnchantmentHelper.getEnchantmentLevel(bearing, player);
            int crushingLevel = EnchantmentHelper.getEnchantmentLevel(crushing, player);

            bonus += bearingLevel * Config.ENCHANT_BURDEN_BEARING_BONUS.get();
            // The crushing penalty is subtracted, so the net enchantment bonus, and with it the
            // flat bonus, can be negative.
            bonus -= crushingLevel * Config.ENCHANT_CRUSHING_LOAD_PENALTY.get();
        } catch (Throwable ignored) {
            // Enchantment not registered or unavailable — no bonus.
        }
        return bonus;
    }

    /** Returns the bonus for the first rule whose pattern equals the id or matches it as a regex, or 0. */
    static double matchBonus(ResourceLocation id, List<? extends String> rules) {
        // Rules are "pattern=amount" and the first matching rule wins, so order in the config
        // matters.
        if (id == null) return 0.0;
        String idStr = id.toString();
        for (String entry : rules) {
            if (entry == null || !entry.contains("=")) continue;
            // Splitting at the last '=' lets the pattern itself contain '='. Example:
            // "minecraft:.*_ring=2.5" gives pattern "minecraft:.*_ring" and amount 2.5; a rule
            // with a non-numeric amount is skipped.
            int sep = entry.lastIndexOf('=');
            String pattern = entry.substring(0, sep).trim();
            double amount;
            try {
                amount = Double.parseDouble(entry.substring(sep + 1).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // The exact string comparison runs first so a literal id matches even if it is not a
            // valid regex; String.matches then requires the whole id to match, and a malformed
            // regex is ignored.
            if (pattern.equals(idStr)) return amount;
            try {
                if (idStr.matches(pattern)) return amount;
            } catch (Exception ignored) {}
        }
        return 0.0;
    }

    /**
     * Invalid ids and non-numeric amounts are skipped, and a later duplicate id overwrites the
     * earlier value.
     */
    private static Map<ResourceLocation, Double> parseIdBonusMap(List<? extends String> raw) {
        Map<ResourceLocation, Double> map = new HashMap<>();
        if (raw == null) return map;
        for (String entry : raw) {
            if (entry == null || !entry.contains("=")) continue;
            int sep = entry.lastIndexOf('=');
            ResourceLocation id = ResourceLocation.tryParse(entry.substring(0, sep).trim());
            if (id == null) continue;
            try {
                map.put(id, Double.parseDouble(entry.substring(sep + 1).trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return map;
    }

    private static double eval(String expr) {
        return new Parser(expr).parse();
    }

    /** Recursive-descent evaluator: + - * / parentheses, unary +/-, decimals. */
    private static final class Parser {
        private final String s;
        /**
         * Read position in s, advanced by every parse method as it consumes characters.
         */
        private int i;

        Parser(String s) { this.s = s; }

        /**
         * Rejects trailing input, so "2)" fails instead of silently returning 2.
         */
        double parse() {
            double v = parseExpr();
            if (i < s.length()) throw new IllegalArgumentException("Unexpected '" + s.charAt(i) + "'");
            return v;
        }

        /**
         * Left-associative loop: "8-2-1" evaluates as (8-2)-1 = 5.
         */
        private double parseExpr() {
            double v = parseTerm();
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '+') { i++; v += parseTerm(); }
                else if (c == '-') { i++; v -= parseTerm(); }
                else break;
            }
            return v;
        }

        /**
         * Terms bind tighter than sums, so "1+2*3" gives 7.
         */
        private double parseTerm() {
            double v = parseFactor();
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '*') { i++; v *= parseFactor(); }
                else if (c == '/') { i++; v /= parseFactor(); }
                else break;
            }
            return v;
        }

        private double parseFactor() {
            // Unary signs recurse, so "--2" evaluates to 2.
            if (i < s.length() && s.charAt(i) == '+') { i++; return parseFactor(); }
            if (i < s.length() && s.charAt(i) == '-') { i++; return -parseFactor(); }
            if (i < s.length() && s.charAt(i) == '(') {
                i++;
                double v = parseExpr();
                if (i < s.length() && s.charAt(i) == ')') { i++; return v; }
                throw new IllegalArgumentException("Missing ')'");
            }
            return parseNumber();
        }

        /**
         * Reads a run of digits and dots; "1.2.3" reaches Double.parseDouble and throws
         * NumberFormatException, which getLevelMultiplier catches.
         */
        private double parseNumber() {
            int start = i;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
            if (start == i) throw new IllegalArgumentException("Expected number at " + i);
            return Double.parseDouble(s.substring(start, i));
        }
    }
}
