/*
 * Builds a table of unit weights for every registered item and uses it to weigh item stacks and
 * player inventories. On the server, computeWeights clears all the shared static tables and
 * rebuilds them in a fixed order: JSON data files, then bucket inheritance, then repeated recipe
 * passes, then a configured default for whatever is still unweighted. A separate client table is
 * filled from a map of non-default weights, and the serverComputed flag decides which table
 * getUnitWeight reads. Stack weight multiplies the unit weight by the count and recurses into
 * nested containers, scaling their contents by configurable per-container multipliers. Player
 * totals are cached per UUID for a few ticks.
 */
package com.bratedex.ffitemweight;

import com.bratedex.ffitemweight.api.EncumbranceLevel;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.capabilities.Capabilities;

public final class WeightManager {

    private static final Gson GSON = new Gson();

    /**
     * Exact-id bases from the JSON files. When several files name the same id, the entry put last,
     * in the order listResources yields them, replaces the earlier ones.
     */
    private static final Map<ResourceLocation, BaseWeight> BASE_EXACT = new HashMap<>();
    /**
     * Regex rules kept in load order. Forced rules feed selectByMode; non-forced rules are
     * resolved by longest pattern.
     */
    private static final List<RegexEntry> BASE_REGEX = new ArrayList<>();

    /**
     * Server-side table. After computeWeights finishes, every registered item has an entry,
     * because the final loop fills the gaps with the default weight.
     */
    private static final Map<Item, Double> UNIT_WEIGHTS = new HashMap<>();
    /**
     * Items that recipe passes may not change: forced JSON entries and all *_bucket items.
     */
    private static final Set<Item> LOCKED_ITEMS = new HashSet<>();
    /**
     * Items that received the default weight in the last step of computeWeights. Used by the audit
     * and by getFallbackItems.
     */
    private static final Set<Item> FALLBACK_ITEMS = new HashSet<>();
    /**
     * Only files parsed without an exception and containing a "weights" key are recorded here; it
     * is used only by the audit.
     */
    private static final List<ResourceLocation> LOADED_WEIGHT_FILES = new ArrayList<>();

    /**
     * A cached entry made at tick t is reused on ticks t through t+4 and recomputed from t+5.
     */
    private static final int PLAYER_CACHE_TTL_TICKS = 5;
    private static final Map<UUID, PlayerWeightCache> PLAYER_WEIGHT_CACHE = new ConcurrentHashMap<>();

    private record PlayerWeightCache(double totalWeight, double levelMultiplier, double flatBonus, int tick) {}

    /**
     * Holds only the weights that were received; any item missing from it resolves to
     * DEFAULT_WEIGHT.
     */
    private static final Map<Item, Double> CLIENT_UNIT_WEIGHTS = new HashMap<>();
    /**
     * Set to false at the start of computeWeights and true at its end, so during a rebuild
     * getUnitWeight reads the client table.
     */
    private static boolean serverComputed = false;

    /**
     * Compared by reference with the list the config returns, so a new list object triggers
     * recompilation even when its contents are equal.
     */
    private static List<? extends String> cachedContainerModifierRaw = null;
    private static List<ContainerModifier> compiledContainerModifiers = List.of();

    private WeightManager() {}

    private record BaseWeight(double weight, boolean force) {}

    private record RegexEntry(Pattern pattern, double weight, boolean force) {}

    /**
     * Counters are filled only during the first recipe pass, so each recipe is counted once.
     */
    private static final class RecipeAudit {
        boolean recipesDisabled;
        int recipeCount;
        int passesRun;
        RecipeFilters filters;
        Map<ResourceLocation, Double> modifiers = Map.of();
        double defaultMod = 1.0;
        /**
         * Sorted by the id's string form, which keeps the audit output in a stable order.
         */
        final Map<ResourceLocation, TypeStat> types = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));

        TypeStat stat(ResourceLocation typeId) {
            return types.computeIfAbsent(typeId, k -> new TypeStat());
        }
    }

    /**
     * For each recipe seen in the first pass, seen is incremented and exactly one outcome counter
     * is incremented, matching the return path processAnyRecipe takes.
     */
    private static final class TypeStat {
        int seen;
        int updated;
        int ignoredType;
        int skippedFilter;
        int emptyResult;
        int missingIng;
        int locked;
        int unchanged;
    }

    /**
     * Example: if serverComputed is true and an item has no entry, a DEFAULT_WEIGHT of 1.0 yields
     * 1.0, and the client table is ignored even if it holds a value for that item.
     */
    public static double getUnitWeight(Item item) {
        if (serverComputed) {
            return UNIT_WEIGHTS.getOrDefault(item, Config.DEFAULT_WEIGHT.get());
        }
        return CLIENT_UNIT_WEIGHTS.getOrDefault(item, Config.DEFAULT_WEIGHT.get());
    }

    public static double getWeight(ItemStack stack) {
        // Starts at depth 0 with an empty path set; the set is shared by the whole recursion.
        return getWeight(stack, 0, new HashSet<>());
    }

    /**
     * Example: a container stack of count 1 with unit weight 2.0 holding ten items of 0.5 under a
     * 0.5 modifier yields 2.0 + 5.0 × 0.5 = 4.5. The nested total is added once and is not
     * multiplied by the container stack's count.
     */
    private static double getWeight(ItemStack stack, int depth, Set<Item> visited) {
        if (stack.isEmpty()) return 0.0;

        double unit = getUnitWeight(stack.getItem());
        double total = unit * stack.getCount();

        // With MAX_NESTED_DEPTH = 1, a top-level container's contents are counted, but the
        // contents of those inner containers are not, because they are reached at depth 1. A value
        // of 0 disables nesting entirely.
        if (!Config.INCLUDE_NESTED_INVENTORIES.get() || depth >= Config.MAX_NESTED_DEPTH.get()) {
            return total;
        }

        // Guard against containers that (directly or indirectly) hold their own item type
        Item item = stack.getItem();
        // The set holds only the item types on the current recursion path, because each one is
        // removed after its subtree is done. Two sibling stacks of the same type are therefore
        // both expanded.
        if (!visited.add(item)) return total;

        double nestedTotal = 0.0;
        boolean foundNested = false;

        // Only one content source is used, in this order of priority: the item handler capability,
        // then the CONTAINER component, then BUNDLE_CONTENTS.
        var itemHandler = stack.getCapability(Capabilities.ItemHandler.ITEM);
        if (itemHandler != null) {
            foundNested = true;
            for (int i = 0; i < itemHandler.getSlots(); i++) {
                ItemStack slotStack = itemHandler.getStackInSlot(i);
                if (!slotStack.isEmpty()) {
                    nestedTotal += getWeight(slotStack, depth + 1, visited);
                }
            }
        } else {
            var container = stack.get(DataComponents.CONTAINER);
            if (container != null) {
                foundNested = true;
                for (ItemStack inner : container.nonEmptyItems()) {
                    nestedTotal += getWeight(inner, depth + 1, visited);
                }
            } else {
                var bundleContents = stack.get(DataComponents.BUNDLE_CONTENTS);
                if (bundleContents != null && !bundleContents.isEmpty()) {
                    foundNested = true;
                    for (ItemStack inner : bundleContents.items()) {
                        if (!inner.isEmpty()) {
                            nestedTotal += getWeight(inner, depth + 1, visited);
                        }
                    }
                }
            }
        }

        // foundNested is true even when every slot is empty, in which case the modifier scales 0
        // and changes nothing.
        if (foundNested) {
            double modifier = getContainerContentModifier(stack);
            total += (nestedTotal * modifier);
        }

        // The early return at the visited check skips this line on purpose, because that call
        // never added the item.
        visited.remove(item);
        return total;
    }

    /**
     * The first rule in configured order that matches wins. Exact rules compare the full id
     * string, regex rules must match the whole id, and when no rule matches the result is 1.0,
     * meaning contents count in full.
     */
    private static double getContainerContentModifier(ItemStack container) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(container.getItem());
        if (id == null) return 1.0;
        String idStr = id.toString();

        // Recompiles lazily, only when the config hands back a different list object.
        ensureContainerModifiersCompiled();

        for (ContainerModifier mod : compiledContainerModifiers) {
            if (mod.exact() != null) {
                if (mod.exact().equals(idStr)) return mod.multiplier();
            } else if (mod.regex() != null) {
                if (mod.regex().matcher(idStr).matches()) return mod.multiplier();
            }
        }
        return 1.0;
    }

    private record ContainerModifier(String exact, Pattern regex, double multiplier) {}

    /**
     * Each entry reads "pattern=multiplier" and is split at the last '=', so the pattern part may
     * itself contain '='. For example, "minecraft:shulker_box=0.5" becomes an exact rule, while
     * "^.*backpack$=0.25" becomes a regex because of '^', '*' and '$'.
     */
    private static void ensureContainerModifiersCompiled() {
        List<? extends String> raw = Config.CONTAINER_CONTENT_MODIFIERS.get();
        if (compiledContainerModifiers != null && raw == cachedContainerModifierRaw) return;

        cachedContainerModifierRaw = raw;
        List<ContainerModifier> compiled = new ArrayList<>();
        if (raw != null) {
            for (String entry : raw) {
                // Null entries, blank entries and entries without '=' are dropped without a log
                // message.
                if (entry == null || entry.isBlank() || !entry.contains("=")) continue;
                int sep = entry.lastIndexOf('=');
                String pattern = entry.substring(0, sep).trim();
                double mult;
                try {
                    mult = Double.parseDouble(entry.substring(sep + 1).trim());
                } catch (NumberFormatException e) {
                    // An unparsable multiplier drops the entry silently, unlike an invalid regex,
                    // which is logged.
                    continue;
                }
                // Plain item ids are matched exactly, anything else is treated as a regex
                if (pattern.matches("[a-z0-9_.:-]+")) {
                    compiled.add(new ContainerModifier(pattern, null, mult));
                } else {
                    try {
                        compiled.add(new ContainerModifier(null, Pattern.compile(pattern), mult));
                    } catch (Exception ignored) {
                        FFItemWeight.LOGGER.warn("Invalid container content modifier pattern: {}", pattern);
                    }
                }
            }
        }
        compiledContainerModifiers = compiled;
    }

    /**
     * Categories are checked in the order parseCategories returns them, and the first whose
     * maxWeight is at least the weight wins. A weight above every maxWeight gets the last
     * category. Example: with Light≤5 and Medium≤20, a weight of 5 gives Light and 21 gives
     * Medium. With no categories at all, the result is "Unknown" with color -1.
     */
    public static Config.Category getWeightCategoryInfo(double weight) {
        List<Config.Category> cats = Config.parseCategories();
        if (cats.isEmpty()) {
            return new Config.Category("Unknown", Double.MAX_VALUE, -1);
        }

        for (Config.Category cat : cats) {
            if (weight <= cat.maxWeight) return cat;
        }

        return cats.get(cats.size() - 1);
    }

    public static String getWeightCategory(double weight) {
        return getWeightCategoryInfo(weight).name;
    }

    public static int getWeightCategoryColor(double weight) {
        return getWeightCategoryInfo(weight).color;
    }

    public static boolean isServerComputed() {
        return serverComputed;
    }

    /**
     * Only switches getUnitWeight to the client table; the server table keeps its contents.
     */
    public static void clearServerComputed() {
        serverComputed = false;
    }

    /**
     * Replaces the whole client table. Ids that are absent from the local item registry are
     * dropped, and serverComputed is not changed.
     */
    public static void applyClientWeights(Map<ResourceLocation, Double> map) {
        CLIENT_UNIT_WEIGHTS.clear();
        for (var e : map.entrySet()) {
            Optional<Item> optional = BuiltInRegistries.ITEM.getOptional(e.getKey());
            if (optional.isEmpty()) continue;
            CLIENT_UNIT_WEIGHTS.put(optional.get(), e.getValue());
        }
        FFItemWeight.LOGGER.info("Received {} item weights from server", CLIENT_UNIT_WEIGHTS.size());
    }

    /**
     * Exports only weights that differ from DEFAULT_WEIGHT; an omitted item resolves to
     * DEFAULT_WEIGHT through getUnitWeight on whichever side applies the map.
     */
    public static Map<ResourceLocation, Double> snapshotForNetwork() {
        double fallback = Config.DEFAULT_WEIGHT.get();
        Map<ResourceLocation, Double> out = new HashMap<>();
        for (var e : UNIT_WEIGHTS.entrySet()) {
            double w = e.getValue();
            // A tolerance of 1e-9 keeps floating-point noise from sending values that are
            // effectively the default.
            if (Math.abs(w - fallback) < 1.0e-9) continue;
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(e.getKey());
            if (id != null) out.put(id, w);
        }
        return out;
    }

    public static double getPlayerTotalWeight(Player player) {
        return getOrComputePlayerCache(player).totalWeight;
    }

    public static double getPlayerCapacityMultiplier(Player player) {
        return getOrComputePlayerCache(player).levelMultiplier;
    }

    public static double getPlayerCapacityFlatBonus(Player player) {
        return getOrComputePlayerCache(player).flatBonus;
    }

    /**
     * A null player clears every cached entry instead of just one.
     */
    public static void invalidatePlayerCache(Player player) {
        if (player == null) {
            PLAYER_WEIGHT_CACHE.clear();
        } else {
            PLAYER_WEIGHT_CACHE.remove(player.getUUID());
        }
    }

    /**
     * When tracking is off, or the player is in creative and creative weights are disabled, the
     * result is zero weight, multiplier 1 and bonus 0, and nothing is stored. Otherwise an entry
     * made at tick 100 is reused through tick 104. It is recomputed at tick 105, or whenever
     * tickCount falls below the stored tick.
     */
    private static PlayerWeightCache getOrComputePlayerCache(Player player) {
        if (!Config.TRACK_PLAYER_WEIGHT.get()) {
            return new PlayerWeightCache(0.0, 1.0, 0.0, player.tickCount);
        }
        if (player.getAbilities().instabuild && !Config.APPLY_INVENTORY_WEIGHTS_IN_CREATIVE.get()) {
            return new PlayerWeightCache(0.0, 1.0, 0.0, player.tickCount);
        }

        UUID id = player.getUUID();
        PlayerWeightCache cached = PLAYER_WEIGHT_CACHE.get(id);
        if (cached != null && (player.tickCount - cached.tick) < PLAYER_CACHE_TTL_TICKS && player.tickCount >= cached.tick) {
            return cached;
        }

        // Total weight, multiplier and flat bonus are computed together and stored under the same
        // tick, so all three getters stay consistent within one cache window.
        double total = computePlayerTotalWeightUncached(player);
        double mult = CapacityHelper.getLevelMultiplier(player);
        double flat = CapacityHelper.getFlatBonus(player);
        PlayerWeightCache entry = new PlayerWeightCache(total, mult, flat, player.tickCount);
        PLAYER_WEIGHT_CACHE.put(id, entry);
        return entry;
    }

    /**
     * The main inventory is always counted. Armor, offhand and extra slots each depend on their
     * own config flags.
     */
    private static double computePlayerTotalWeightUncached(Player player) {
        var inv = player.getInventory();
        double total = 0.0;

        for (ItemStack stack : inv.items) {
            total += getWeight(stack);
        }

        if (Config.INCLUDE_ARMOR_IN_PLAYER_WEIGHT.get()) {
            for (ItemStack stack : inv.armor) total += getWeight(stack);
        }

        if (Config.INCLUDE_OFFHAND_IN_PLAYER_WEIGHT.get()) {
            for (ItemStack stack : inv.offhand) total += getWeight(stack);
        }

        total += getExtraSlotWeight(player);

        return total;
    }

    /**
     * When both the accessories and curios integrations are enabled and loaded, only the
     * accessories weight is returned, so the two sources are never added together.
     */
    private static double getExtraSlotWeight(Player player) {
        boolean useAccessories = Config.INCLUDE_ACCESSORIES.get() && AccessoriesCompat.isAccessoriesLoaded();
        boolean useCurios = Config.INCLUDE_CURIOS.get() && CuriosCompat.isCuriosLoaded();

        if (useAccessories && useCurios) {
            return AccessoriesCompat.getAccessoriesWeight(player);
        }
        if (useAccessories) return AccessoriesCompat.getAccessoriesWeight(player);
        if (useCurios) return CuriosCompat.getCuriosWeightSafe(player);
        return 0.0;
    }

    public static EncumbranceLevel getEncumbranceCategoryInfo(double totalWeight) {
        // Resolves with no player, so any player-specific adjustments inside EncumbranceManager
        // get null.
        return EncumbranceManager.resolve(totalWeight, null);
    }

    public static EncumbranceLevel getEncumbranceCategoryInfo(double totalWeight, Player player) {
        return EncumbranceManager.resolve(totalWeight, player);
    }

    public static EncumbranceLevel getPlayerEncumbrance(Player player) {
        PlayerWeightCache cache = getOrComputePlayerCache(player);
        // Uses the cached total, so the level can lag behind the inventory by up to four ticks.
        return EncumbranceManager.resolve(cache.totalWeight, player);
    }

    public static int getPlayerEncumbranceLevel(Player player) {
        return getPlayerEncumbrance(player).level();
    }

    public static String getPlayerWeightCategory(Player player) {
        return getPlayerEncumbrance(player).displayName();
    }

    public static double getPlayerNextEncumbranceThreshold(Player player) {
        return EncumbranceManager.nextThreshold(getPlayerTotalWeight(player), player);
    }

    /**
     * The order matters. Bases come first so that bucket inheritance can read a regex-resolved
     * bucket weight. Buckets are locked before recipes so recipes cannot override them. The
     * fallback runs last because recipe derivation treats items missing from UNIT_WEIGHTS as
     * unknown; filling them earlier would let default weights feed every recipe.
     */
    public static void computeWeights(MinecraftServer server) {
        BASE_EXACT.clear();
        BASE_REGEX.clear();
        UNIT_WEIGHTS.clear();
        LOCKED_ITEMS.clear();
        FALLBACK_ITEMS.clear();
        LOADED_WEIGHT_FILES.clear();
        serverComputed = false;

        // Reloaded on each call, before any weights are loaded.
        EncumbranceManager.reload(server);
        loadJsonWeights(server);
        assignJsonBases();
        applyBucketInheritance();

        RecipeAudit audit = new RecipeAudit();

        if (!Config.CALCULATE_FROM_RECIPES.get()) {
            audit.recipesDisabled = true;
        } else {
            RecipeManager recipes = server.getRecipeManager();
            RegistryAccess.Frozen registries = server.registryAccess();

            int passes = Config.RECIPE_CALC_PASSES.get();
            Map<ResourceLocation, Double> modifiers = Config.parseRecipeModifiers();
            double defaultMod = Config.DEFAULT_RECIPE_MODIFIER.get();
            RecipeFilters filters = RecipeFilters.fromConfig();

            audit.filters = filters;
            audit.modifiers = modifiers;
            audit.defaultMod = defaultMod;

            // Copied into a list so that every pass visits recipes in the same order.
            List<RecipeHolder<?>> recipeList = new ArrayList<>();
            for (RecipeHolder<?> holder : recipes.getRecipes()) {
                recipeList.add(holder);
            }
            audit.recipeCount = recipeList.size();

            // Repeat until no weight changes so derived weights can feed further recipes
            for (int pass = 0; pass < passes; pass++) {
                boolean changed = false;
                boolean firstPass = (pass == 0);
                for (int r = 0; r < recipeList.size(); r++) {
                    // The audit is passed only on pass 0, so later passes leave the counters
                    // unchanged.
                    if (processAnyRecipe(recipeList.get(r), registries, modifiers, defaultMod, filters, firstPass ? audit : null)) {
                        changed = true;
                    }
                }
                if (!changed) break;
                audit.passesRun = pass + 1;
            }

            // When the first pass changes nothing, passesRun stays 0, so it is reported as 1 to
            // show that one pass ran.
            if (audit.passesRun == 0 && passes > 0) {
                audit.passesRun = 1;
            }
        }

        double fallback = Config.DEFAULT_WEIGHT.get();
        // Items still without a weight at this point have no JSON base, no bucket inheritance and
        // no derivable recipe.
        for (Item item : BuiltInRegistries.ITEM) {
            if (!UNIT_WEIGHTS.containsKey(item)) {
                UNIT_WEIGHTS.put(item, fallback);
                FALLBACK_ITEMS.add(item);
            }
        }

        serverComputed = true;
        CreateCompat.logStatus();
        FFItemWeight.LOGGER.info(
                "WeightManager: {} items weighted ({} exact base, {} regex rules, {} forced, {} fallback)",
                UNIT_WEIGHTS.size(), BASE_EXACT.size(), BASE_REGEX.size(), LOCKED_ITEMS.size(), FALLBACK_ITEMS.size());

        if (Config.AUDIT_LOG.get()) {
            logAudit(audit);
        }
    }

    /**
     * Precedence is forced exact, then forced regex chosen by selectByMode, then non-forced exact,
     * then the longest matching non-forced regex. Forced results are locked. Example: forced
     * regexes of 3.0 and 5.0 both match; heaviest mode stores 5.0 and lightest stores 3.0. Items
     * that match nothing get no entry here.
     */
    private static void assignJsonBases() {
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) {
                continue;
            }

            String idStr = id.toString();

            BaseWeight exact = BASE_EXACT.get(id);
            List<Double> forced = new ArrayList<>();

            boolean exactForced = exact != null && exact.force();
            if (exactForced) {
                forced.add(exact.weight());
            }

            for (RegexEntry re : BASE_REGEX) {
                if (re.force() && re.pattern().matcher(idStr).matches()) {
                    forced.add(re.weight());
                }
            }

            if (!forced.isEmpty()) {
                // A forced exact entry beats every forced regex, even when selectByMode would pick
                // a different value.
                double chosen = exactForced ? exact.weight() : selectByMode(forced);
                UNIT_WEIGHTS.put(item, clamp(chosen));
                LOCKED_ITEMS.add(item);
                continue;
            }

            if (exact != null) {
                // Non-forced bases are not locked, so a later recipe pass can still replace them
                // in the direction tryUpdate allows.
                UNIT_WEIGHTS.put(item, clamp(exact.weight()));
                continue;
            }

            Double regex = resolveNonForcedRegexWeight(idStr);
            if (regex != null) {
                UNIT_WEIGHTS.put(item, clamp(regex));
            }
        }
    }

    /**
     * Returns the maximum in heaviest-recipe mode and the minimum otherwise.
     */
    private static double selectByMode(List<Double> values) {
        if (values.isEmpty()) return 0.0;
        double best = values.get(0);
        boolean heaviest = Config.isHeaviestRecipeMode();
        for (int i = 1; i < values.size(); i++) {
            double v = values.get(i);
            if (heaviest) {
                if (v > best) best = v;
            } else if (v < best) {
                best = v;
            }
        }
        return best;
    }

    public static Set<Item> getFallbackItems() {
        // Returns an immutable copy, so callers cannot change the internal set.
        return Set.copyOf(FALLBACK_ITEMS);
    }

    /**
     * Returns true only when this recipe changed a weight; that return value decides whether
     * computeWeights runs another pass. The audit is null on every pass after the first.
     */
    private static boolean processAnyRecipe(RecipeHolder<?> holder,
                                            HolderLookup.Provider registries,
                                            Map<ResourceLocation, Double> modifiers,
                                            double defaultMod,
                                            RecipeFilters filters,
                                            RecipeAudit audit) {
        Recipe<?> recipe = holder.value();
        ResourceLocation typeId = getRecipeTypeId(recipe.getType());
        TypeStat stat = audit != null ? audit.stat(typeId) : null;
        if (stat != null) stat.seen++;

        if (filters.isTypeIgnored(typeId)) {
            if (stat != null) stat.ignoredType++;
            return false;
        }

        ItemStack result;
        // An exception from getResultItem is counted the same way as an empty result.
        try {
            result = recipe.getResultItem(registries);
        } catch (Exception e) {
            if (stat != null) stat.emptyResult++;
            return false;
        }

        if (result.isEmpty()) {
            if (stat != null) stat.emptyResult++;
            return false;
        }

        Item resultItem = result.getItem();
        ResourceLocation resultId = BuiltInRegistries.ITEM.getKey(resultItem);
        // An unregistered result becomes an empty string for the skip filters.
        String resultIdStr = resultId != null ? resultId.toString() : "";

        if (filters.alwaysSkipResult(resultIdStr)) {
            if (stat != null) stat.skippedFilter++;
            return false;
        }

        NonNullList<Ingredient> ingredients;
        try {
            ingredients = recipe.getIngredients();
        } catch (Exception e) {
            if (stat != null) stat.missingIng++;
            return false;
        }

        // Recipes that consume their own result (repair, duplication) would feed back into themselves
        for (Ingredient ingredient : ingredients) {
            if (ingredient.isEmpty()) continue;
            if (ingredientAccepts(ingredient, resultItem)) {
                if (stat != null) stat.skippedFilter++;
                return false;
            }
        }

        // An ingredient that hits alwaysSkipIngredient rejects the recipe immediately. One that
        // only matches the skip pattern rejects it only if the result also matches the result skip
        // pattern.
        boolean ingredientMatchesSkip = false;
        for (Ingredient ingredient : ingredients) {
            if (ingredient.isEmpty()) continue;
            if (filters.alwaysSkipIngredient(ingredient) || filters.ingredientMatchesSkipPattern(ingredient)) {
                ingredientMatchesSkip = true;
                if (filters.alwaysSkipIngredient(ingredient)) {
                    if (stat != null) stat.skippedFilter++;
                    return false;
                }
            }
        }

        if (ingredientMatchesSkip && filters.resultMatchesSkipPattern(resultIdStr)) {
            if (stat != null) stat.skippedFilter++;
            return false;
        }

        // Cost is the sum of the lightest known option for each non-empty ingredient slot.
        // Example: two slots at a minimum of 1.5 each, a modifier of 0.8 and a result count of 4
        // give (3.0 × 0.8) / 4 = 0.6 per unit.
        double recipeCost = 0.0;
        boolean anyIngredient = false;

        for (Ingredient ingredient : ingredients) {
            if (ingredient.isEmpty()) continue;
            double ingWeight = minKnownIngredientWeight(ingredient);
            // A single unknown ingredient aborts the recipe for this pass; a later pass may know
            // it once another recipe has derived it.
            if (ingWeight < 0.0) {
                if (stat != null) stat.missingIng++;
                return false;
            }
            recipeCost += ingWeight;
            anyIngredient = true;
        }

        if (!anyIngredient) {
            if (stat != null) stat.missingIng++;
            return false;
        }

        // Recipe types without their own modifier use defaultMod.
        double modifier = modifiers.getOrDefault(typeId, defaultMod);
        recipeCost *= modifier;

        // A result count of 0 or less is treated as 1, which avoids division by zero.
        int resultCount = Math.max(1, result.getCount());
        double unitFromRecipe = clamp(recipeCost / resultCount);

        // Checked after computing the cost, so locked results are still counted under their recipe
        // type.
        if (LOCKED_ITEMS.contains(resultItem)) {
            if (stat != null) stat.locked++;
            return false;
        }

        boolean updated = tryUpdate(resultItem, unitFromRecipe);
        if (stat != null) {
            if (updated) stat.updated++;
            else stat.unchanged++;
        }
        return updated;
    }

    private static ResourceLocation getRecipeTypeId(RecipeType<?> type) {
        ResourceLocation id = BuiltInRegistries.RECIPE_TYPE.getKey(type);
        // Unregistered types are grouped under minecraft:unknown in the audit.
        return id != null ? id : ResourceLocation.withDefaultNamespace("unknown");
    }

    private static boolean ingredientAccepts(Ingredient ingredient, Item item) {
        ItemStack[] stacks;
        try {
            // A failure to list the options counts as "does not accept", so the recipe is not
            // treated as self-consuming.
            stacks = ingredient.getItems();
        } catch (Exception e) {
            return false;
        }
        for (ItemStack s : stacks) {
            if (!s.isEmpty() && s.is(item)) return true;
        }
        return false;
    }

    /** Lightest known weight among the ingredient's options, or -1 if none is known yet. */
    private static double minKnownIngredientWeight(Ingredient ingredient) {
        ItemStack[] stacks;
        try {
            stacks = ingredient.getItems();
        } catch (Exception e) {
            return -1.0;
        }
        // Options with no entry in UNIT_WEIGHTS are ignored. During the recipe passes the fallback
        // has not been assigned yet, so only JSON, bucket or recipe-derived weights count.
        // Example: options weighing 2.0, 3.5 and one unknown give 2.0.
        double min = Double.POSITIVE_INFINITY;
        boolean found = false;
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            Double w = UNIT_WEIGHTS.get(s.getItem());
            if (w != null) {
                found = true;
                if (w < min) min = w;
            }
        }
        return found ? min : -1.0;
    }

    /** Locks every "*_bucket" item to the weight of the empty bucket. */
    private static void applyBucketInheritance() {
        // The bucket weight comes from an exact JSON entry for minecraft:bucket (forced or not),
        // otherwise from whatever assignJsonBases stored (such as a regex match), otherwise from
        // the default. It is then clamped.
        double bucketWeight = Config.DEFAULT_WEIGHT.get();
        BaseWeight exact = BASE_EXACT.get(ResourceLocation.withDefaultNamespace("bucket"));
        if (exact != null) {
            bucketWeight = exact.weight();
        } else {
            Double resolved = UNIT_WEIGHTS.get(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("bucket")));
            if (resolved != null) {
                bucketWeight = resolved;
            }
        }

        bucketWeight = clamp(bucketWeight);
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) {
                continue;
            }
            String path = id.getPath();
            // Matches by path in any namespace. Because this runs after assignJsonBases, it
            // overwrites even forced JSON weights for *_bucket items.
            if (!path.endsWith("_bucket") && !path.equals("bucket")) continue;

            // Any item whose path is exactly "bucket" keeps its own weight and is not locked.
            if (path.equals("bucket")) continue;
            UNIT_WEIGHTS.put(item, bucketWeight);
            LOCKED_ITEMS.add(item);
        }
        FFItemWeight.LOGGER.debug("Applied empty-bucket weight ({}) to filled/modded bucket items", bucketWeight);
    }

    /**
     * The first candidate for an item is always accepted. After that, a candidate replaces the
     * stored weight only if it is heavier (heaviest mode) or lighter (otherwise), so every weight
     * moves in only one direction across passes. Locked items always return false.
     */
    private static boolean tryUpdate(Item item, double candidate) {
        if (LOCKED_ITEMS.contains(item)) return false;
        candidate = clamp(candidate);
        Double current = UNIT_WEIGHTS.get(item);
        if (current == null) {
            UNIT_WEIGHTS.put(item, candidate);
            return true;
        }

        if (Config.isHeaviestRecipeMode()) {
            if (candidate > current) {
                UNIT_WEIGHTS.put(item, candidate);
                return true;
            }
        } else if (candidate < current) {
            UNIT_WEIGHTS.put(item, candidate);
            return true;
        }
        return false;
    }

    /**
     * Keeps weights within 0 to MAX_UNIT_WEIGHT. Example: with a max of 64, -2 becomes 0 and 100
     * becomes 64.
     */
    private static double clamp(double weight) {
        double max = Config.MAX_UNIT_WEIGHT.get();
        if (weight < 0.0) return 0.0;
        if (weight > max) return max;
        return weight;
    }

    /** The matching non-forced rule with the longest pattern wins. */
    private static Double resolveNonForcedRegexWeight(String idStr) {
        Double best = null;
        int bestLen = -1;
        for (RegexEntry re : BASE_REGEX) {
            if (re.force()) continue;
            if (re.pattern().matcher(idStr).matches()) {
                // Length is measured on the pattern's source text. The comparison is strict, so on
                // a tie the rule loaded earlier is kept.
                int len = re.pattern().pattern().length();
                if (len > bestLen) {
                    bestLen = len;
                    best = re.weight();
                }
            }
        }
        return best;
    }

    /**
     * Reads every .json under item_weights in all namespaces, expecting
     * {"weights":[{"id","weight","regex"?,"force"?}]}. Elements that are not objects, or that lack
     * id or weight, are skipped. An exception stops the rest of that file, but the entries already
     * added stay, and the file is not recorded as loaded.
     */
    private static void loadJsonWeights(MinecraftServer server) {
        ResourceManager resourceManager = server.getResourceManager();
        Map<ResourceLocation, Resource> resources = resourceManager.listResources(
                "item_weights",
                path -> path.getPath().endsWith(".json"));

        for (var entry : resources.entrySet()) {
            ResourceLocation loc = entry.getKey();
            try (InputStream is = entry.getValue().open();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {

                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                // A file without "weights" is skipped and does not appear in the audit's file
                // list.
                if (root == null || !root.has("weights")) continue;

                JsonArray arr = root.getAsJsonArray("weights");
                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject obj = el.getAsJsonObject();
                    if (!obj.has("id") || !obj.has("weight")) continue;

                    String idStr = obj.get("id").getAsString();
                    double weight = obj.get("weight").getAsDouble();
                    boolean isRegex = obj.has("regex") && obj.get("regex").getAsBoolean();
                    boolean force = obj.has("force") && obj.get("force").getAsBoolean();

                    if (isRegex) {
                        try {
                            BASE_REGEX.add(new RegexEntry(Pattern.compile(idStr), weight, force));
                        } catch (Exception ex) {
                            FFItemWeight.LOGGER.warn("Invalid regex in {}: {}", loc, idStr);
                        }
                    } else {
                        // Ids that do not parse come back as null and are dropped without a log
                        // message.
                        ResourceLocation id = ResourceLocation.tryParse(idStr);
                        if (id != null) BASE_EXACT.put(id, new BaseWeight(weight, force));
                    }
                }
                FFItemWeight.LOGGER.debug("Loaded weight definitions from {}", loc);
                LOADED_WEIGHT_FILES.add(loc);
            } catch (Exception e) {
                FFItemWeight.LOGGER.error("Failed to parse weight file {}", loc, e);
            }
        }
    }

    /**
     * Writes a summary of JSON sources, table sizes, per-type recipe outcomes, configured ignore
     * types that never occurred, and fallback items.
     */
    private static void logAudit(RecipeAudit audit) {
        FFItemWeight.LOGGER.info("FFItemWeight audit ----");
        FFItemWeight.LOGGER.info("  JSON packs: {} file(s), {} exact ids, {} regex rules",
                LOADED_WEIGHT_FILES.size(), BASE_EXACT.size(), BASE_REGEX.size());
        if (!LOADED_WEIGHT_FILES.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (ResourceLocation loc : LOADED_WEIGHT_FILES) {
                names.add(loc.toString());
            }
            names.sort(Comparator.naturalOrder());
            FFItemWeight.LOGGER.info("  Packs: {}", String.join(", ", names));
        }
        FFItemWeight.LOGGER.info("  Table: {} items, {} forced, {} fallback (defaultWeight={})",
                UNIT_WEIGHTS.size(), LOCKED_ITEMS.size(), FALLBACK_ITEMS.size(), Config.DEFAULT_WEIGHT.get());

        if (audit.recipesDisabled) {
            FFItemWeight.LOGGER.info("  Recipe derivation is off (calculation.calculateFromRecipes=false)");
        } else {
            FFItemWeight.LOGGER.info("  Recipes: {} holders, {} pass(es), selection={}",
                    audit.recipeCount, Math.max(1, audit.passesRun), Config.RECIPE_SELECTION_MODE.get());

            List<ResourceLocation> used = new ArrayList<>();
            List<ResourceLocation> ignored = new ArrayList<>();
            List<ResourceLocation> unused = new ArrayList<>();

            // A type is listed as ignored when some of its recipes were ignored and none updated a
            // weight, as used when any recipe updated, and as unused otherwise. The counts come
            // from the first pass only.
            for (var e : audit.types.entrySet()) {
                TypeStat s = e.getValue();
                if (s.ignoredType > 0 && s.updated == 0) {
                    ignored.add(e.getKey());
                } else if (s.updated > 0) {
                    used.add(e.getKey());
                } else {
                    unused.add(e.getKey());
                }
            }
            used.sort(Comparator.comparing(ResourceLocation::toString));
            ignored.sort(Comparator.comparing(ResourceLocation::toString));
            unused.sort(Comparator.comparing(ResourceLocation::toString));

            FFItemWeight.LOGGER.info("  Recipe types used (updated a weight): {}", formatTypes(used, audit));
            FFItemWeight.LOGGER.info("  Recipe types skipped by ignoredRecipeTypes: {}", formatTypes(ignored, audit));
            if (!unused.isEmpty()) {
                FFItemWeight.LOGGER.info("  Recipe types present but no weight change (filtered, empty result, unknown ingredients, or already set): {}",
                        formatTypes(unused, audit));
            }

            // Lists configured ignore types that never appeared in any recipe during the first
            // pass.
            Set<ResourceLocation> configuredIgnore = audit.filters != null ? audit.filters.ignoredTypes() : Set.of();
            List<String> unusedIgnore = new ArrayList<>();
            for (ResourceLocation id : configuredIgnore) {
                if (!audit.types.containsKey(id)) unusedIgnore.add(id.toString());
            }
            unusedIgnore.sort(Comparator.naturalOrder());
            if (!unusedIgnore.isEmpty()) {
                FFItemWeight.LOGGER.info("  ignoredRecipeTypes not present in this pack: {}", String.join(", ", unusedIgnore));
            }
        }

        logFallbackItems();

        FFItemWeight.LOGGER.info("FFItemWeight audit ---- end");
    }

    private static String formatTypes(List<ResourceLocation> ids, RecipeAudit audit) {
        if (ids.isEmpty()) return "(none)";
        List<String> parts = new ArrayList<>();
        for (ResourceLocation id : ids) {
            TypeStat s = audit.types.get(id);
            // Uses the same modifier lookup as processAnyRecipe, so the printed mod is the one
            // that was actually applied.
            double mod = audit.modifiers != null
                    ? audit.modifiers.getOrDefault(id, audit.defaultMod)
                    : audit.defaultMod;
            if (s == null) {
                parts.add(id.toString());
            } else {
                // The skipped field is skippedFilter; ignoredType is not printed here.
                parts.add(id + " [seen=" + s.seen + " updated=" + s.updated + " skipped=" + s.skippedFilter
                        + " empty=" + s.emptyResult + " missingIng=" + s.missingIng
                        + " locked=" + s.locked + " unchanged=" + s.unchanged + " mod=" + mod + "]");
            }
        }
        return String.join(", ", parts);
    }

    private static void logFallbackItems() {
        int limit = Config.AUDIT_FALLBACK_LIST_LIMIT.get();
        // The TreeMap sorts namespaces alphabetically for the per-namespace count line.
        Map<String, Integer> byNs = new TreeMap<>();
        List<String> ids = new ArrayList<>();
        for (Item item : FALLBACK_ITEMS) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) continue;
            ids.add(id.toString());
            byNs.merge(id.getNamespace(), 1, Integer::sum);
        }
        ids.sort(Comparator.naturalOrder());

        StringBuilder nsLine = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Integer> e : byNs.entrySet()) {
            if (!first) nsLine.append(", ");
            first = false;
            nsLine.append(e.getKey()).append('=').append(e.getValue());
        }

        FFItemWeight.LOGGER.info("  Fallback items (no JSON base and no derived recipe): {} | by namespace: {}",
                ids.size(), nsLine.isEmpty() ? "(none)" : nsLine.toString());
        // A limit of 0 or less prints only the summary line, without individual ids.
        if (limit <= 0 || ids.isEmpty()) {
            return;
        }
        // Example: with a limit of 20 and 35 fallback ids, the first 20 are listed in sorted order
        // followed by "and 15 more".
        int show = Math.min(limit, ids.size());
        String listed = String.join(", ", ids.subList(0, show));
        if (ids.size() > show) {
            FFItemWeight.LOGGER.info("  Fallback ids (first {}): {} ... and {} more",
                    show, listed, ids.size() - show);
        } else {
            FFItemWeight.LOGGER.info("  Fallback ids: {}", listed);
        }
        FFItemWeight.LOGGER.info("  Tip: add exact/regex entries under data/<ns>/item_weights/*.json or /ffitemweight defaults");
    }
}
