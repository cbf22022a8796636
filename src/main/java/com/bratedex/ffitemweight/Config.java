/*
 * Declares the mod's NeoForge configuration as two specs: a client one for tooltip text, slot
 * highlighting and the encumbrance HUD, and a server one for unit-weight calculation, recipe
 * filtering, nested container contents and player capacity. A static initializer defines every
 * value on one of two builders and uses push and pop to nest the keys into sections. Both specs
 * are built only once every value exists. Other code reads the public value handles. Two helper
 * paths turn raw list entries into usable data: weight categories become cached Category objects,
 * and recipe-type multipliers are looked up with a configured default.
 */
package com.bratedex.ffitemweight;

import com.bratedex.ffutilities.api.config.ConfigLists;
import com.bratedex.ffutilities.api.text.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static state. The value handles can be read only once their config is loaded, which
 * NeoForge enforces on get(). The two cache fields near the end are shared by every caller of
 * parseCategories.
 */
public class Config {

    /**
     * Client-side builder. Each push moves its key path one section deeper, for example to
     * display.hud.shake, and each pop moves it back. The pushes and pops must balance before
     * CLIENT.build() runs at the end of the static block.
     */
    private static final ModConfigSpec.Builder CLIENT = new ModConfigSpec.Builder();

    /**
     * Server-side builder. Its top-level sections are calculation, nested and player. They become
     * the key prefixes of server values, so the recipe multiplier list lives at
     * calculation.recipeModifiers.modifiers.
     */
    private static final ModConfigSpec.Builder SERVER = new ModConfigSpec.Builder();

    // ── Weight category palette (client tooltip colors) ──────────────────────

    public static final ModConfigSpec.ConfigValue<List<? extends String>> WEIGHT_CATEGORIES;
    public static final ModConfigSpec.ConfigValue<String> PRECISE_WEIGHT_FORMAT;

    /**
     * Tooltip and slot-highlight switches, all defined directly under the client display section.
     */
    public static final ModConfigSpec.BooleanValue SHOW_CATEGORY_ALWAYS;
    public static final ModConfigSpec.BooleanValue SHOW_WEIGHT_IN_TOOLTIP;
    /**
     * Stored by enum constant name. Renaming a SlotHighlightMode constant therefore changes which
     * strings a config file may contain.
     */
    public static final ModConfigSpec.EnumValue<SlotHighlightMode> SLOT_HIGHLIGHT_MODE;
    public static final ModConfigSpec.IntValue SLOT_OUTLINE_THICKNESS;
    public static final ModConfigSpec.IntValue SLOT_BACKGROUND_OPACITY;
    public static final ModConfigSpec.DoubleValue SLOT_OUTLINE_MIN_WEIGHT;

    /**
     * HUD settings live under display.hud, and HUD_SHAKE_INTENSITY sits one level deeper under
     * display.hud.shake.
     */
    public static final ModConfigSpec.BooleanValue HUD_ENABLED;
    public static final ModConfigSpec.EnumValue<HudAnchorH> HUD_ANCHOR_H;
    public static final ModConfigSpec.EnumValue<HudAnchorV> HUD_ANCHOR_V;
    public static final ModConfigSpec.IntValue HUD_OFFSET_X;
    public static final ModConfigSpec.IntValue HUD_OFFSET_Y;
    public static final ModConfigSpec.BooleanValue HUD_SHOW_LABEL;
    public static final ModConfigSpec.EnumValue<HudLabelStyle> HUD_LABEL_STYLE;
    public static final ModConfigSpec.BooleanValue HUD_SHOW_WEIGHT;
    public static final ModConfigSpec.BooleanValue HUD_SHOW_WEIGHT_UNTIL_NEXT;
    public static final ModConfigSpec.BooleanValue HUD_SHOW_CAPACITY_BONUS;
    public static final ModConfigSpec.EnumValue<HudLabelPosition> HUD_LABEL_POSITION;
    public static final ModConfigSpec.IntValue HUD_LABEL_OFFSET_X;
    public static final ModConfigSpec.IntValue HUD_LABEL_OFFSET_Y;

    public static final ModConfigSpec.IntValue HUD_ICON_SIZE;
    public static final ModConfigSpec.DoubleValue HUD_SHAKE_INTENSITY;

    // ── Default weights ──────────────────────────────────────────────────────

    public static final ModConfigSpec.DoubleValue DEFAULT_WEIGHT;

    /** Upper clamp for any item's unit weight. */
    public static final ModConfigSpec.DoubleValue MAX_UNIT_WEIGHT;

    /**
     * Recipe-derivation settings. This class only stores the type and pattern lists. Of those
     * lists, only the modifier list is parsed here, by parseRecipeModifiers.
     */
    public static final ModConfigSpec.BooleanValue CALCULATE_FROM_RECIPES;
    public static final ModConfigSpec.IntValue RECIPE_CALC_PASSES;
    public static final ModConfigSpec.EnumValue<RecipeSelectionMode> RECIPE_SELECTION_MODE;
    public static final ModConfigSpec.DoubleValue DEFAULT_RECIPE_MODIFIER;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> RECIPE_TYPE_MODIFIERS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> IGNORED_RECIPE_TYPES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SKIP_INGREDIENT_PATTERNS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SKIP_RESULT_PATTERNS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALWAYS_SKIP_INGREDIENT_PATTERNS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALWAYS_SKIP_RESULT_PATTERNS;

    /**
     * The audit settings end up in the calculation section, because the pop that closes it comes
     * after their definitions.
     */
    public static final ModConfigSpec.BooleanValue AUDIT_LOG;
    public static final ModConfigSpec.IntValue AUDIT_FALLBACK_LIST_LIMIT;
    /**
     * Nested-container settings, defined in the server nested section.
     */
    public static final ModConfigSpec.BooleanValue INCLUDE_NESTED_INVENTORIES;
    public static final ModConfigSpec.IntValue MAX_NESTED_DEPTH;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CONTAINER_CONTENT_MODIFIERS;

    /**
     * Player tracking switches, defined directly under the server player section.
     */
    public static final ModConfigSpec.BooleanValue TRACK_PLAYER_WEIGHT;
    public static final ModConfigSpec.BooleanValue INCLUDE_ARMOR_IN_PLAYER_WEIGHT;
    public static final ModConfigSpec.BooleanValue INCLUDE_OFFHAND_IN_PLAYER_WEIGHT;
    public static final ModConfigSpec.BooleanValue INCLUDE_ACCESSORIES;
    public static final ModConfigSpec.BooleanValue INCLUDE_CURIOS;
    public static final ModConfigSpec.BooleanValue APPLY_INVENTORY_WEIGHTS_IN_CREATIVE;
    /**
     * Capacity options, defined in player.capacity. The master switch comes first, and the level,
     * armour, override and accessory options follow it.
     */
    public static final ModConfigSpec.BooleanValue CAPACITY_SCALING_ENABLED;
    public static final ModConfigSpec.BooleanValue CAPACITY_LEVEL_SCALING_ENABLED;
    public static final ModConfigSpec.IntValue CAPACITY_MAX_LEVEL;
    public static final ModConfigSpec.ConfigValue<String> CAPACITY_LEVEL_FORMULA;
    public static final ModConfigSpec.BooleanValue ARMOR_CAPACITY_ENABLED;
    public static final ModConfigSpec.DoubleValue ARMOR_INVERSE_BASE;
    public static final ModConfigSpec.DoubleValue ARMOR_TOUGHNESS_INVERSE_BASE;
    public static final ModConfigSpec.DoubleValue ARMOR_CAPACITY_MIN_BONUS;
    public static final ModConfigSpec.DoubleValue ARMOR_CAPACITY_MAX_BONUS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EQUIPMENT_CAPACITY_OVERRIDES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ACCESSORY_CAPACITY_BONUSES;

    /**
     * Enchantment amounts belong to player.capacity. The two encumbrance toggles belong to
     * player.effects.
     */
    public static final ModConfigSpec.DoubleValue ENCHANT_BURDEN_BEARING_BONUS;
    public static final ModConfigSpec.DoubleValue ENCHANT_CRUSHING_LOAD_PENALTY;
    public static final ModConfigSpec.BooleanValue ENCUMBRANCE_EFFECTS_ENABLED;
    public static final ModConfigSpec.BooleanValue ENCUMBRANCE_ATTRIBUTES_ENABLED;

    /**
     * Assigned only at the very end of the static block, after every value above has been defined
     * on its builder.
     */
    public static final ModConfigSpec CLIENT_SPEC;
    public static final ModConfigSpec SERVER_SPEC;

    static {
        // Every client value is defined inside this display section. The two later pushes put HUD
        // keys under display.hud and the shake multiplier under display.hud.shake.
        CLIENT.comment("Tooltip text, inventory slot colouring by item weight, and the on-screen",
                        "encumbrance HUD (icon, label, total weight).")
                .push("display");

        // The element validator only requires a String that contains a colon. It checks neither
        // the number nor the colour, which parseCategoryList reads leniently. The list keeps its
        // order through parsing and is never sorted, so entries must stay in rising maxWeight
        // order for the first-match rule to pick the right band.
        WEIGHT_CATEGORIES = CLIENT.comment(
                        "Ordered item weight categories as 'Name:maxWeight:#RRGGBB'.",
                        "An item uses the first category whose maxWeight >= its weight.",
                        "The last entry is the catch-all. Colour is optional (hex).")
                .defineList("weightCategories", List.of(
                        "Weightless:0.0:#555555",
                        "Featherweight:1.0:#888888",
                        "Ultralight:4.0:#AAAAAA",
                        "Light:10.0:#CCCCCC",
                        "Moderate:24.0:#FFFFFF",
                        "Weighty:40.0:#FFE8AA",
                        "Substantial:60.0:#FFAA00",
                        "Hefty:90.0:#FF8800",
                        "Heavy:120.0:#FF6600",
                        "Very Heavy:180.0:#FF4400",
                        "Super Heavy:240.0:#FF3300",
                        "Massive:360.0:#EE1100",
                        "Titanic:500.0:#CC0000",
                        "Colossal:640.0:#B30000",
                        "Crushing:800.0:#990000",
                        "Monolithic:1300.0:#770000",
                        "Cataclysmic:2400.0:#550000",
                        "Astronomical:5000.0:#770088",
                        "Gravitational:10000.0:#550066",
                        "Unliftable:999999.0:#AA00AA"
                ), () -> "", (o) -> o instanceof String && ((String) o).contains(":"));

        PRECISE_WEIGHT_FORMAT = CLIENT.comment(
                        "Format string when Shift is held. Weight (double) is the only argument.",
                        "Examples: \"Weight %.2f\", \"%.2f kg\", \"Mass: %s\"")
                .define("preciseWeightFormat", "Weight %.2f");

        SHOW_CATEGORY_ALWAYS = CLIENT.comment(
                        "If true, show the weight category on tooltips (unless Shift is held).",
                        "If false, the category is only shown when not holding Shift.")
                .define("showCategoryAlways", true);

        SHOW_WEIGHT_IN_TOOLTIP = CLIENT.comment(
                        "If true, always show the numeric unit weight on item tooltips (including EMI/JEI).",
                        "When false, the precise value is only shown while holding Shift.")
                .define("showWeightInTooltip", false);

        // Defaults to BACKGROUND. Without any change, non-empty slots therefore get a flat fill at
        // opacity 100 out of 255.
        SLOT_HIGHLIGHT_MODE = CLIENT.comment(
                        "How to highlight inventory slots by weight category.",
                        "OFF – disabled | OUTLINE – border | BACKGROUND – flat fill.")
                .defineEnum("slotHighlightMode", SlotHighlightMode.BACKGROUND);

        // The spec limits this to 1 to 4 pixels.
        SLOT_OUTLINE_THICKNESS = CLIENT.comment("Thickness in pixels of the slot outline (OUTLINE mode only).")
                .defineInRange("slotOutlineThickness", 1, 1, 4);

        // The range 0 to 255 is the full span of one alpha byte, so 255 is fully opaque and 0 is
        // invisible.
        SLOT_BACKGROUND_OPACITY = CLIENT.comment(
                        "Opacity of the flat background highlight (BACKGROUND mode only), 0–255.",
                        "Higher = more opaque colour wash over the slot.")
                .defineInRange("slotBackgroundOpacity", 100, 0, 255);

        // Compared against whole-stack weight. Example: with a threshold of 64.0, a stack of 32
        // items at 2.0 each (64.0) is highlighted, while 31 of them (62.0) are not.
        SLOT_OUTLINE_MIN_WEIGHT = CLIENT.comment(
                        "Only highlight slots for items whose total stack weight is at or above this value.",
                        "Set to 0 to highlight every non-empty slot.")
                .defineInRange("slotOutlineMinWeight", 0.0, 0.0, 999999.0);

        // Opens display.hud. Every value down to the shake push is stored under this path.
        CLIENT.comment("On-screen encumbrance indicator: icon placement, optional label and total weight,",
                        "and whether to show capacity bonus next to the weight.")
                .push("hud");

        HUD_ENABLED = CLIENT.comment("Show the current encumbrance icon on the HUD.").define("enabled", true);
        HUD_ANCHOR_H = CLIENT.comment("Horizontal HUD anchor.").defineEnum("anchorHorizontal", HudAnchorH.CENTER);
        HUD_ANCHOR_V = CLIENT.comment("Vertical HUD anchor.").defineEnum("anchorVertical", HudAnchorV.BOTTOM);
        // With positive x meaning right and positive y meaning down, the defaults place the icon
        // 105 pixels left of and 24 pixels above a bottom-centre anchor.
        HUD_OFFSET_X = CLIENT.comment("Horizontal pixel offset from the anchor point (positive = right).")
                .defineInRange("offsetX", -105, -4000, 4000);
        HUD_OFFSET_Y = CLIENT.comment("Vertical pixel offset from the anchor point (positive = down).")
                .defineInRange("offsetY", -24, -4000, 4000);
        // Kept alongside labelStyle. It only has an effect when labelStyle is NONE, as the
        // description states.
        HUD_SHOW_LABEL = CLIENT.comment(
                        "Legacy toggle. Prefer labelStyle. If true and labelStyle is NONE, the name is drawn as NORMAL.")
                .define("showLabel", false);
        HUD_LABEL_STYLE = CLIENT.comment(
                        "How the encumbrance name is drawn next to the icon.",
                        "NONE (default) hides the name. NORMAL is plain text.",
                        "BOLD / UNDERLINE use chat styles. OUTLINE draws a dark edge around the letters.")
                .defineEnum("labelStyle", HudLabelStyle.NONE);
        HUD_SHOW_WEIGHT = CLIENT.comment("If true, draw the numeric total weight under the label.")
                .define("showWeight", false);
        // Only meaningful together with showWeight. Both this and showCapacityBonus add text to
        // the same weight line.
        HUD_SHOW_WEIGHT_UNTIL_NEXT = CLIENT.comment(
                        "If true and showWeight is on, draw current weight and the scaled threshold of the next band.",
                        "Example: 123.4 /2000 (+45). Last band with no further cap shows current weight only.")
                .define("showWeightUntilNext", false);
        HUD_SHOW_CAPACITY_BONUS = CLIENT.comment(
                        "If true and showWeight is on, append capacity change in parentheses after total weight.",
                        "Positive flat capacity is green (+N); negative is red (-N). Hidden when capacity is unmodified.")
                .define("showCapacityBonus", true);
        HUD_LABEL_POSITION = CLIENT.comment("Where to draw the encumbrance label relative to the icon.")
                .defineEnum("labelPosition", HudLabelPosition.LEFT);
        HUD_LABEL_OFFSET_X = CLIENT.comment("Extra horizontal pixel offset applied to the label (positive = right).")
                .defineInRange("labelOffsetX", 0, -500, 500);
        HUD_LABEL_OFFSET_Y = CLIENT.comment("Extra vertical pixel offset applied to the label (positive = down).")
                .defineInRange("labelOffsetY", 0, -500, 500);
        // The spec bounds the icon to 8 to 64 pixels, with 16 as the default.
        HUD_ICON_SIZE = CLIENT.comment("Size in pixels of the encumbrance HUD icon.")
                .defineInRange("iconSize", 16, 8, 64);

        // Opens display.hud.shake inside the already open hud section.
        CLIENT.comment("Shake the HUD icon (not the label/weight text). Per-band amplitude comes from",
                        "the encumbrance datapack shake field; intensity here is a client multiplier.")
                .push("shake");
        // The range is 0 to 20. Example: band shake 1.5 with intensity 2.0 gives a 3.0 pixel
        // offset.
        HUD_SHAKE_INTENSITY = CLIENT.comment(
                        "Multiplies the datapack band's shake value (pixels). 0 disables HUD shake.",
                        "Example: band shake 1.5 and intensity 1.0 -> 1.5 pixel offset.")
                .defineInRange("intensity", 1.0, 0.0, 20.0);
        // These three pops close shake, hud and display in that order. They return the client
        // builder to its root before it is built.
        CLIENT.pop();

        CLIENT.pop();

        CLIENT.pop();

        // Server values start in calculation. The section stays open through its two subsections
        // and the audit settings, until the pop just before the nested section.
        SERVER.comment("How unit weights are assigned: fallback value, recipe derivation, multi-pass",
                        "resolution, and recipe selection when multiple recipes exist.")
                .push("calculation");
        // The range is 0 to 1000000. Zero is allowed, which leaves unlisted items with no usable
        // recipe weightless.
        DEFAULT_WEIGHT = SERVER.comment("Fallback unit weight for items with neither a JSON entry nor a calculable recipe.")
                .defineInRange("defaultWeight", 1.0, 0.0, 1000000.0);
        // The lower bound of 1.0 means this cap can never be set below one unit.
        MAX_UNIT_WEIGHT = SERVER.comment(
                        "Hard cap on any single item's unit weight. Prevents runaway values from pathological recipes.",
                        "Set very high if you intentionally want ultra-heavy items.")
                .defineInRange("maxUnitWeight", 999999.0, 1.0, 1000000.0);
        CALCULATE_FROM_RECIPES = SERVER.comment(
                        "If true, items that have any recipe will have their weight derived from ingredients.")
                .define("calculateFromRecipes", true);
        // The spec bounds this to 1 to 32 passes, with 12 as the default.
        RECIPE_CALC_PASSES = SERVER.comment(
                        "Fixed-point iteration passes when resolving recipe-based weights.",
                        "Higher values improve accuracy for deep recipe chains at a small startup cost.")
                .defineInRange("recipeCalcPasses", 12, 1, 32);
        // Read through isHeaviestRecipeMode, which treats every value except LIGHTEST as heaviest.
        RECIPE_SELECTION_MODE = SERVER.comment(
                        "When multiple recipes produce the same item, which result weight to keep.",
                        "HEAVIEST or LIGHTEST.")
                .defineEnum("recipeSelectionMode", RecipeSelectionMode.HEAVIEST);

        // Opens calculation.recipeModifiers, which holds the default multiplier and the per-type
        // list.
        SERVER.comment("Per-recipe-type multipliers applied when deriving unit weight from ingredients.",
                        "Unknown types use the default modifier.")
                .push("recipeModifiers");
        // The range is 0 to 10. getRecipeModifier returns this value for any recipe type id that
        // has no entry in the modifiers list.
        DEFAULT_RECIPE_MODIFIER = SERVER.comment(
                        "Multiplier for recipes whose type is not listed below.",
                        "1.0 = no change, 0.9 = 10% lighter, 1.1 = 10% heavier.")
                .defineInRange("defaultModifier", 1.0, 0.0, 10.0);
        // The validator only requires an '=' character. Splitting the entry into an id and a
        // number is left to ConfigLists.idDoubles in parseRecipeModifiers. Example:
        // 'minecraft:smelting=0.95' maps the smelting type to 0.95, so 20.0 worth of ingredients
        // yields 19.0.
        RECIPE_TYPE_MODIFIERS = SERVER.comment(
                        "Per-recipe-type weight multipliers as 'namespace:path=multiplier'.",
                        "Unknown / modded types fall back to the default modifier.")
                .defineList("modifiers", List.of(
                        "minecraft:crafting=1.0",
                        "minecraft:smelting=0.95",
                        "minecraft:blasting=0.95",
                        "minecraft:smoking=0.95",
                        "minecraft:campfire_cooking=0.97",
                        "minecraft:stonecutting=0.98",
                        "minecraft:smithing=1.0",
                        "minecraft:smithing_transform=1.0",
                        "minecraft:smithing_trim=1.0",
                        "create:crushing=0.90",
                        "create:milling=0.92",
                        "create:cutting=0.95",
                        "create:pressing=0.98",
                        "create:compacting=1.0",
                        "create:mixing=1.0",
                        "create:filling=1.0",
                        "create:emptying=1.0",
                        "create:deploying=1.0",
                        "create:sandpaper_polishing=0.98",
                        "create:haunting=0.97",
                        "create:splashing=0.97",
                        "create:mechanical_crafting=1.0",
                        "create:item_application=1.0",
                        "create:sequenced_assembly=1.0",
                        "create:basin=1.0",
                        "farmersdelight:cooking=1.0",
                        "farmersdelight:cutting=0.95",
                        "nethersdelight:cutting=0.95",
                        "miners_delight:cooking=1.0",
                        "brewinandchewin:fermenting=1.0",
                        "farmersrespite:brewing=1.0",
                        "createaddition:rolling=0.98",
                        "createaddition:charging=1.0",
                        "createdieselgenerators:basin_fermenting=1.0",
                        "createdieselgenerators:distillation=1.0",
                        "createbigcannons:melting=0.95"
                ), () -> "", (o) -> o instanceof String && ((String) o).contains("="));
        // Returns to calculation before the filter subsection opens.
        SERVER.pop();

        // Opens calculation.recipeFilters, which holds four pattern lists and one type list.
        SERVER.comment(
                        "Skip or ignore recipes that would inflate or loop weights: ignored types,",
                        "equipment→nugget recycling pairs, and always-skip ingredient/result patterns.")
                .push("recipeFilters");
        // Defined with defineListAllowEmpty, so an empty list is accepted. Any String passes
        // element validation.
        IGNORED_RECIPE_TYPES = SERVER.comment(
                        "Recipe type ids to ignore completely during weight calculation.",
                        "Use this for cosmetic recipes and cheap variant machines that would flatten weights.",
                        "Smithing trim is ignored (same item id). Transform upgrades still apply.",
                        "Sawmill-style woodcutting is ignored so one log cannot rewrite every wood item.",
                        "Create conversion is JEI-only. Example: sawmill:woodcutting")
                .defineListAllowEmpty("ignoredRecipeTypes", List.of(
                        "minecraft:smithing_trim",
                        "create:conversion",
                        "sawmill:woodcutting",
                        "corail_woodcutter:woodcutting",
                        "woodworks:sawing"
                ), () -> "", o -> o instanceof String);
        // Acts only together with skipResultPatterns. Example: a recipe turning
        // minecraft:iron_sword into minecraft:iron_nugget matches '.*:.*_sword' on the ingredient
        // side and '.*:.*_nugget' on the result side, so both halves hold and the recipe is
        // skipped. The strings are regexes and are not compiled in this class.
        SKIP_INGREDIENT_PATTERNS = SERVER.comment(
                        "Regex patterns matched against ingredient item ids.",
                        "If ANY ingredient matches AND the result matches skip-result patterns, the recipe is skipped.",
                        "Used to block equipment → nugget/dust recycling loops.")
                .defineListAllowEmpty("skipIngredientPatterns", List.of(
                        // Vanilla
                        ".*:.*_sword", ".*:.*_pickaxe", ".*:.*_axe", ".*:.*_shovel", ".*:.*_hoe",
                        ".*:.*_helmet", ".*:.*_chestplate", ".*:.*_leggings", ".*:.*_boots",
                        ".*:.*_horse_armor", ".*:shears", ".*:flint_and_steel",
                        ".*:bow", ".*:crossbow", ".*:trident", ".*:shield", ".*:elytra", ".*:mace",
                        // Modded tools
                        ".*:.*_hammer", ".*:.*_excavator", ".*:.*_drill",
                        ".*:.*_chainsaw", ".*:.*_saw", ".*:.*_crowbar", ".*:.*_wrench",
                        ".*:.*_screwdriver", ".*:.*_file", ".*:.*_mortar", ".*:.*_knife",
                        // Generic modded weapons and armour
                        ".*:.*_dagger", ".*:.*_spear", ".*:.*_halberd", ".*:.*_battleaxe",
                        ".*:.*_greatsword", ".*:.*_katana", ".*:.*_bow", ".*:.*_crossbow",
                        ".*:.*_pistol", ".*:.*_gun", ".*:.*_cannon",
                        ".*:.*_helmet", ".*:.*_chestplate", ".*:.*_leggings", ".*:.*_boots",
                        ".*:.*_helmets", ".*:.*_chestplates",
                        ".*:.*_tool", ".*:.*_armor", ".*:.*_armour",
                        // Create specific
                        "create:.*_pickaxe", "create:.*_shovel", "create:.*_axe", "create:.*_sword",
                        "create:.*_hoe", "create:.*_armor", "create:potato_cannon",
                        "create:extendo_grip", "create:wrench"
                ), () -> "", o -> o instanceof String);
        // The result half of the paired rule. The leading '.*:' in each pattern lets it match item
        // ids from any namespace.
        SKIP_RESULT_PATTERNS = SERVER.comment(
                        "Regex patterns matched against the recipe result item id.",
                        "Combined with skip-ingredient patterns to detect recycling recipes.")
                .defineListAllowEmpty("skipResultPatterns", List.of(
                        ".*:.*_nugget", ".*:.*_tiny_dust", ".*:.*_small_dust",
                        ".*:.*_dirty_dust", ".*:.*_clump", ".*:.*_shard", ".*:.*_crystal",
                        ".*:.*_fragment", ".*:.*_dust"
                ), () -> "", o -> o instanceof String);
        // Unlike the paired lists, this applies on the ingredient side alone. It is empty by
        // default, so no recipe is skipped through it until entries are added.
        ALWAYS_SKIP_INGREDIENT_PATTERNS = SERVER.comment(
                        "If ANY ingredient matches any of these regexes, skip the recipe entirely",
                        "(regardless of result). Empty by default.")
                .defineListAllowEmpty("alwaysSkipIngredientPatterns", List.of(), () -> "", o -> o instanceof String);
        // One-sided on the result id. By default, any recipe whose result id ends in _nugget or
        // _splinter is skipped.
        ALWAYS_SKIP_RESULT_PATTERNS = SERVER.comment(
                        "If the recipe result matches any of these regexes, skip the recipe entirely",
                        "(regardless of ingredients). Empty by default.")
                .defineListAllowEmpty("alwaysSkipResultPatterns", List.of(
                        ".*:.*_nugget", ".*:.*_splinter"
                ), () -> "", o -> o instanceof String);
        // Returns to calculation. The audit values below are therefore stored as
        // calculation.auditLog and calculation.auditFallbackListLimit.
        SERVER.pop();

        AUDIT_LOG = SERVER.comment(
                        "Log a weight-calculation audit when the server computes the table (start and /reload).",
                        "Includes fallback items (still on defaultWeight), recipe types seen / used / skipped,",
                        "and JSON pack counts. Turn off if the log is too noisy.")
                .define("auditLog", true);

        // The range is 0 to 10000. Following the description, with the default 80 and 200 fallback
        // items, the log lists 80 ids and then 'and 120 more'.
        AUDIT_FALLBACK_LIST_LIMIT = SERVER.comment(
                        "How many fallback item ids to print in the audit log. 0 = namespace counts only.",
                        "Example: 80 lists the first 80 ids, then 'and N more'.")
                .defineInRange("auditFallbackListLimit", 80, 0, 10000);

        // Closes calculation, leaving the server builder at its root before the nested section
        // opens.
        SERVER.pop();
        SERVER.comment("Whether item weight includes stored contents (shulkers, bundles, backpacks),",
                        "recursion depth, and per-container content multipliers.")
                .push("nested");
        // Stored as nested.includeNestedInventories. maxNestedDepth below bounds how far this
        // inclusion recurses.
        INCLUDE_NESTED_INVENTORIES = SERVER.comment(
                        "If true, an item's weight also includes items stored inside it",
                        "(IItemHandler capability or vanilla container components).")
                .define("includeNestedInventories", true);
        // The spec bounds this to 1 to 32, with 8 as the default.
        MAX_NESTED_DEPTH = SERVER.comment("Maximum recursion depth when calculating nested inventory weights (prevents cycles).")
                .defineInRange("maxNestedDepth", 8, 1, 32);

        // Order matters because the first matching entry wins. Specific ids such as create:toolbox
        // appear before broad patterns such as '.*:.*_bag'. An edited specific multiplier only
        // takes effect while it stays above any broader pattern that also matches. Example: with
        // 'minecraft:bundle=0.5', contents weighing 40.0 count as 20.0.
        CONTAINER_CONTENT_MODIFIERS = SERVER.comment(
                        "Modifiers for weight of items INSIDE containers. Format: 'id_or_regex=multiplier'.",
                        "1.0 = full weight, 0.5 = half, 0.0 = contents ignored, 2.0 = double.",
                        "Checked against the container item id. First match wins.")
                .defineListAllowEmpty("containerContentModifiers", List.of(
                        // Vanilla
                        "minecraft:bundle=0.5",
                        "minecraft:shulker_box=0.5",
                        "minecraft:.*_shulker_box=0.5",
                        // Sophisticated backpacks
                        "sophisticatedbackpacks:backpack=0.5",
                        "sophisticatedbackpacks:.*_backpack=0.5",
                        "sophisticatedbackpacks:.*backpack.*=0.5",
                        // Traveler's backpack
                        "travelersbackpack:.*_backpack=0.5",
                        "travelersbackpack:backpack=0.5",
                        // Generic modded backpacks / pouches / bags
                        ".*:.*_backpack=0.5",
                        ".*:backpack=0.5",
                        ".*:.*_satchel=0.5",
                        ".*:.*_pouch=0.5",
                        ".*:.*_bag=0.5",
                        // Create containers
                        "create:toolbox=0.5",
                        "create:.*_toolbox=0.5",
                        "create:item_vault=0.5"
                ), () -> "", (o) -> o instanceof String && ((String) o).contains("="));
        // Closes nested. The player section opened next stays open until the final pop and holds
        // the capacity and effects subsections.
        SERVER.pop();
        SERVER.comment("Player carried-weight tracking, which slots count, encumbrance load bands,",
                        "capacity bonuses, and per-level potion/attribute effects.")
                .push("player");

        // Stored as player.trackPlayerWeight. The include switches below choose which extra slots
        // add to the total.
        TRACK_PLAYER_WEIGHT = SERVER.comment(
                        "If true, track each player's total carried weight (inventory + optional slots).")
                .define("trackPlayerWeight", true);

        INCLUDE_ARMOR_IN_PLAYER_WEIGHT = SERVER.comment(
                        "If true, equipped armour is included in the player's total weight.")
                .define("includeArmor", true);

        INCLUDE_OFFHAND_IN_PLAYER_WEIGHT = SERVER.comment(
                        "If true, the offhand item is included in the player's total weight.")
                .define("includeOffhand", true);

        // Defined whether or not the Accessories mod is present. As its description says, it only
        // matters when that mod is installed.
        INCLUDE_ACCESSORIES = SERVER.comment(
                        "If true and the Accessories mod is installed, items in accessory slots",
                        "are included in the player's total weight.")
                .define("includeAccessories", true);

        // Like includeAccessories, this is always defined and only matters when Curios is
        // installed.
        INCLUDE_CURIOS = SERVER.comment(
                        "If true and Curios is installed, items in curios slots",
                        "(e.g. Sophisticated / Traveler's backpacks) are included in player weight.")
                .define("includeCurios", true);

        // Defaults to false, so creative-mode players count as unencumbered and see no HUD unless
        // this is enabled.
        APPLY_INVENTORY_WEIGHTS_IN_CREATIVE = SERVER.comment(
                        "If true, inventory weight tracking and the encumbrance HUD also apply in creative mode.",
                        "If false, creative-mode players are treated as unencumbered and the HUD is hidden.")
                .define("applyInventoryWeightsInCreative", false);

        // ── Capacity scaling / armour & enchantment bonuses ────────────────────
        SERVER.comment(
                        "Raises encumbrance thresholds: level formula, armour inverse capacity,",
                        "equipment overrides, accessory bonuses, and related enchants.")
                .push("capacity");

        // The first value of player.capacity. The other capacity toggles stay independent keys,
        // but this switch gates them all, as its description says.
        CAPACITY_SCALING_ENABLED = SERVER.comment(
                        "Master toggle: if false, level/armour/accessory/enchant capacity bonuses are all disabled.")
                .define("capacityScalingEnabled", true);

        CAPACITY_LEVEL_SCALING_ENABLED = SERVER.comment(
                        "If true, encumbrance thresholds are multiplied by the level formula.",
                        "If false, the level multiplier is always 1.0 (no capacity gain from levels).")
                .define("capacityLevelScalingEnabled", true);

        // The range is 1 to 1000. This value fills the {maxLevel} placeholder and caps the level
        // used for {level}.
        CAPACITY_MAX_LEVEL = SERVER.comment("Player levels above this are treated as this value in the capacity formula.")
                .defineInRange("capacityMaxLevel", 60, 1, 1000);

        // The default worked through: level 0 gives 1.0 + 2.0 * 0 = 1.0, level 30 gives 1.0 + 2.0
        // * (30 / 60) = 2.0, and level 60 or higher, held at maxLevel, gives 3.0. It is stored as
        // a free string and only its type is checked on load.
        CAPACITY_LEVEL_FORMULA = SERVER.comment(
                        "Multiplies all encumbrance thresholds when level scaling is enabled.",
                        "Placeholders: {level}, {maxLevel}. Supports + - * / and parentheses.",
                        "Default: 1.0 + 3.0 * ({level} / {maxLevel}) → ×1.0 at lvl 0, ×3.0 at maxLevel (60).")
                .define("capacityLevelFormula", "1.0 + 2.0 * ({level} / {maxLevel})");

        // When false, neither the inverse formulas nor equipmentCapacityOverrides contribute
        // capacity, per its description.
        ARMOR_CAPACITY_ENABLED = SERVER.comment(
                        "If true, equipped armour (and equipment capacity overrides) raise encumbrance thresholds.",
                        "If false, armour provides no capacity bonus.")
                .define("armorCapacityEnabled", true);

        // With the default of 500, 1 armour point gives 500, 8 points give 62.5 and 20 points give
        // 25. All of these fall inside the default per-piece bounds of 0 to 1000.
        ARMOR_INVERSE_BASE = SERVER.comment(
                        "Inverse armour capacity: bonus = this value / armour points (only if armour > 0).",
                        "Lower protection yields higher capacity. Example: base 24 → 1 armor = +24, 8 armor = +3.")
                .defineInRange("armorInverseBase", 500.0, 0.0, 10000.0);

        // With the default of 120, toughness 2 gives 60 and toughness 3 gives 40. The 0.1 floor on
        // the divisor means very small toughness gives at most 1200.
        ARMOR_TOUGHNESS_INVERSE_BASE = SERVER.comment(
                        "Inverse toughness capacity: bonus = this value / max(toughness, 0.1) when toughness > 0.",
                        "Higher toughness reduces this bonus.")
                .defineInRange("armorToughnessInverseBase", 120.0, 0.0, 10000.0);

        // Defaults to 0, so this floor changes nothing until it is raised. Example: a floor of 10
        // lifts a piece whose inverse result is 6.0 up to 10.
        ARMOR_CAPACITY_MIN_BONUS = SERVER.comment(
                        "Minimum capacity bonus from the inverse formula for a piece with non-zero armour (floor).")
                .defineInRange("armorCapacityMinBonus", 0.0, 0.0, 1000.0);

        // The per-piece cap. With 500 / 1 = 500 and the default cap of 1000, a single piece never
        // reaches the cap unless armorInverseBase is raised above 1000.
        ARMOR_CAPACITY_MAX_BONUS = SERVER.comment(
                        "Maximum capacity bonus from the inverse formula for a single armour piece (cap).")
                .defineInRange("armorCapacityMaxBonus", 1000.0, 0.0, 10000.0);

        // An entry replaces the inverse formula for that item id rather than adding to it. The
        // default gives minecraft:elytra a flat 500.
        EQUIPMENT_CAPACITY_OVERRIDES = SERVER.comment(
                        "Flat capacity bonus for specific equipment. Format: 'item_id=bonus'.",
                        "If set, this flat bonus is used instead of the inverse armour formula for that item.")
                .defineListAllowEmpty("equipmentCapacityOverrides", List.of(
                        "minecraft:elytra=500"
                ), () -> "", o -> o instanceof String && ((String) o).contains("="));

        // Keys may be regexes. The default '.*:.*_belt=25' gives any item whose id ends in _belt a
        // flat 25.
        ACCESSORY_CAPACITY_BONUSES = SERVER.comment(
                        "Flat capacity bonus for accessories / curios items. Format: 'item_id_or_regex=bonus'.")
                .defineListAllowEmpty("accessoryCapacityBonuses", List.of(
                        ".*:.*_belt=25"
                ), () -> "", o -> o instanceof String && ((String) o).contains("="));

        // Applied per enchantment level. With the default, Burden Bearing III adds 3 × 250 = 750.
        ENCHANT_BURDEN_BEARING_BONUS = SERVER.comment("Flat capacity bonus per level of the Burden Bearing enchantment.")
                .defineInRange("enchantBurdenBearingBonus", 250.0, 0.0, 10000.0);

        // Subtracted per level. With the default, Crushing Load II removes 2 × 150 = 300.
        ENCHANT_CRUSHING_LOAD_PENALTY = SERVER.comment("Flat capacity penalty per level of the Crushing Load curse (subtracted).")
                .defineInRange("enchantCrushingLoadPenalty", 150.0, 0.0, 10000.0);

        // Returns to player before the effects subsection opens.
        SERVER.pop();

        // Opens player.effects for the two master toggles.
        SERVER.comment("Master toggles for potion effects and attribute modifiers defined on datapack",
                        "encumbrance bands (data/<ns>/ffitemweight/encumbrance/*.json).")
                .push("effects");

        ENCUMBRANCE_EFFECTS_ENABLED = SERVER.comment(
                        "If true, apply potion effects listed on the player's current encumbrance datapack band.")
                .define("encumbranceEffectsEnabled", true);

        ENCUMBRANCE_ATTRIBUTES_ENABLED = SERVER.comment(
                        "If true, apply attribute modifiers listed on the player's current encumbrance datapack band.")
                .define("encumbranceAttributesEnabled", true);
        // These two pops close effects and then player, balancing every server push before build.
        SERVER.pop();
        SERVER.pop();

        // Built only after all defines, so each spec contains every value assigned above.
        CLIENT_SPEC = CLIENT.build();
        SERVER_SPEC = SERVER.build();
    }

    // ── Nested types ─────────────────────────────────────────────────────────

    public enum SlotHighlightMode {OFF, OUTLINE, BACKGROUND}

    /**
     * Only LIGHTEST changes behaviour in isHeaviestRecipeMode. Any constant added later would
     * therefore act like HEAVIEST.
     */
    public enum RecipeSelectionMode {HEAVIEST, LIGHTEST}

    /**
     * defineEnum stores constant names in the config file, so renaming a constant in any of these
     * enums changes which strings are valid.
     */
    public enum HudAnchorH {LEFT, CENTER, RIGHT}

    public enum HudAnchorV {TOP, MIDDLE, BOTTOM}

    public enum HudLabelPosition {LEFT, RIGHT, ABOVE, BELOW}

    /** How the encumbrance band name is drawn next to the HUD icon. */
    public enum HudLabelStyle {NONE, NORMAL, BOLD, UNDERLINE, OUTLINE}

    /**
     * Parsed form of one weightCategories entry. maxWeight is Double.MAX_VALUE when the entry had
     * no usable number, and color is either the parsed hex or the positional fallback from the
     * palette.
     */
    public static final class Category {
        public final String name;
        public final double maxWeight;
        public final int color;

        public Category(String name, double maxWeight, int color) {
            this.name = name;
            this.maxWeight = maxWeight;
            this.color = color;
        }
    }

    // ── Default color palette ────────────────────────────────────────────────

    private static final int[] DEFAULT_WEIGHT_COLORS = {
            0xFF555555, 0xFF888888, 0xFFAAAAAA,
            0xFFCCCCCC, 0xFFFFFFFF,
            0xFFFFAA00, 0xFFFF6600, 0xFFFF3300,
            0xFFCC0000, 0xFFAA00AA
    };

    // ── Cache ────────────────────────────────────────────────────────────────

    private static List<Category> cachedWeightCategories;
    /**
     * Holds the exact list object that was last parsed. parseCategories compares this by
     * reference, not by contents.
     */
    private static List<? extends String> cachedWeightCategoriesRaw;

    // ── Parsing helpers ──────────────────────────────────────────────────────

    /**
     * Returns the ordered list of weight categories.
     * Cached until the config value changes on disk/in-memory.
     */
    public static List<Category> parseCategories() {
        List<? extends String> raw = WEIGHT_CATEGORIES.get();
        // The cache hits only while the config returns the same list object. Any different list,
        // even one with identical entries, causes a reparse.
        if (cachedWeightCategories != null && raw == cachedWeightCategoriesRaw) {
            return cachedWeightCategories;
        }
        // Both fields are updated together. Callers receive the shared cached list itself, so
        // changing it would affect every later caller.
        cachedWeightCategoriesRaw = raw;
        cachedWeightCategories = parseCategoryList(raw, DEFAULT_WEIGHT_COLORS);
        return cachedWeightCategories;
    }

    /**
     * Reads entries in order and never sorts them. The configured order therefore decides which
     * category an item falls into under the first-match rule.
     */
    private static List<Category> parseCategoryList(List<? extends String> raw, int[] fallbackColors) {
        List<Category> result = new ArrayList<>();
        // A null input yields an empty list rather than null, so callers can always iterate the
        // result.
        if (raw == null) return result;

        int index = 0;
        for (String entry : raw) {
            // Null and blank entries are skipped without advancing index, so fallback colours
            // follow each entry's position among the kept entries.
            if (entry == null || entry.isBlank()) continue;

            // The limit of 3 keeps everything after the second colon as colour text.
            // 'Light:10.0:#CCCCCC' yields the name 'Light', the max '10.0' and the colour
            // '#CCCCCC'.
            String[] parts = entry.split(":", 3);
            String name = parts[0].trim();
            // An entry with no second part, or with one that is not a number, keeps
            // Double.MAX_VALUE. It then catches every weight not claimed by an earlier category.
            double max = Double.MAX_VALUE;
            // The palette has 10 entries, and Math.min pins larger indexes to the last one. For
            // example, the 13th kept entry without a colour gets the colour at index 9.
            int color = fallbackColors[Math.min(index, fallbackColors.length - 1)];

            if (parts.length >= 2) {
                try {
                    // A NumberFormatException is swallowed, so the entry is still added with
                    // Double.MAX_VALUE as its max.
                    max = Double.parseDouble(parts[1].trim());
                } catch (NumberFormatException ignored) {
                }
            }
            if (parts.length >= 3) {
                // The positional palette colour is passed as the fallback, so an unreadable hex
                // still yields a colour.
                color = parseHexColor(parts[2].trim(), color);
            }
            result.add(new Category(name, max, color));
            // index advances only for entries actually added, which keeps it aligned with the
            // result list.
            index++;
        }
        return result;
    }

    /**
     * A public wrapper, so other code parses colours exactly as category entries do. Its result on
     * unreadable input is whatever ColorUtil.parseHex returns for the given fallback.
     */
    public static int parseHexColor(String hex, int fallback) {
        return ColorUtil.parseHex(hex, fallback);
    }

    /**
     * Parses per-recipe-type weight multipliers from {@link #RECIPE_TYPE_MODIFIERS}.
     * Delegates to {@link ConfigLists#idDoubles}.
     */
    public static Map<ResourceLocation, Double> parseRecipeModifiers() {
        // Builds a new map from the current list on every call. Unlike parseCategories, nothing is
        // cached here.
        return ConfigLists.idDoubles(RECIPE_TYPE_MODIFIERS.get(), '=');
    }

    /**
     * Returns the weight multiplier for a recipe type, using the configured default
     * when the type is not explicitly listed.
     */
    public static double getRecipeModifier(ResourceLocation recipeTypeId) {
        // Reparses the whole modifiers list on each lookup, then falls back to the default
        // modifier. Example: minecraft:smelting gives 0.95, and a type id missing from the list
        // gives defaultModifier, which is 1.0 unless changed.
        return parseRecipeModifiers().getOrDefault(recipeTypeId, DEFAULT_RECIPE_MODIFIER.get());
    }

    public static boolean isHeaviestRecipeMode() {
        // Compares against LIGHTEST, so every other value, which is currently only HEAVIEST, means
        // the heaviest result is kept.
        return RECIPE_SELECTION_MODE.get() != RecipeSelectionMode.LIGHTEST;
    }
}
