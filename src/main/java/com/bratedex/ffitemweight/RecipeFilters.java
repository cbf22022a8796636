/*
 * Holds recipe filters built once from server config: a set of ignored recipe type IDs and four
 * lists of compiled regexes tested against the item ID strings of recipe results and ingredients.
 * fromConfig trims entries, drops blank ones, and skips unparseable IDs or invalid regexes, so a
 * bad config line disables only itself. The query methods only read state and report whether a
 * type is ignored, whether a result ID matches, or whether any item an ingredient accepts matches.
 * A regex must match the whole ID, not just part of it.
 */
package com.bratedex.ffitemweight;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Compiled recipe filters from server config: ignored recipe types and regex
 * patterns matched against ingredient and result item IDs.
 */
public final class RecipeFilters {

    private final Set<ResourceLocation> ignoredTypes;
    private final List<Pattern> skipIngredientPatterns;
    private final List<Pattern> skipResultPatterns;
    private final List<Pattern> alwaysSkipResultPatterns;
    private final List<Pattern> alwaysSkipIngredientPatterns;

    private RecipeFilters(
            Set<ResourceLocation> ignoredTypes,
            List<Pattern> skipIngredientPatterns,
            List<Pattern> skipResultPatterns,
            List<Pattern> alwaysSkipResultPatterns,
            List<Pattern> alwaysSkipIngredientPatterns
    ) {
        this.ignoredTypes = ignoredTypes;
        this.skipIngredientPatterns = skipIngredientPatterns;
        this.skipResultPatterns = skipResultPatterns;
        this.alwaysSkipResultPatterns = alwaysSkipResultPatterns;
        this.alwaysSkipIngredientPatterns = alwaysSkipIngredientPatterns;
    }

    public static RecipeFilters fromConfig() {
        Set<ResourceLocation> ignored = new HashSet<>();
        // Entries that ResourceLocation.tryParse rejects come back null and are dropped silently,
        // unlike bad regexes, which are logged.
        for (String s : Config.IGNORED_RECIPE_TYPES.get()) {
            if (s == null || s.isBlank()) continue;
            ResourceLocation id = ResourceLocation.tryParse(s.trim());
            if (id != null) ignored.add(id);
        }
        return new RecipeFilters(
                ignored,
                compileAll(Config.SKIP_INGREDIENT_PATTERNS.get()),
                compileAll(Config.SKIP_RESULT_PATTERNS.get()),
                compileAll(Config.ALWAYS_SKIP_RESULT_PATTERNS.get()),
                compileAll(Config.ALWAYS_SKIP_INGREDIENT_PATTERNS.get())
        );
    }

    private static List<Pattern> compileAll(List<? extends String> raw) {
        List<Pattern> out = new ArrayList<>();
        // A null list yields an empty pattern list, and an empty list makes every query that uses
        // it return false.
        if (raw == null) return out;
        for (String s : raw) {
            if (s == null || s.isBlank()) continue;
            try {
                // The trimmed text is compiled, but the warning below logs the untrimmed entry.
                out.add(Pattern.compile(s.trim()));
            } catch (PatternSyntaxException e) {
                FFItemWeight.LOGGER.warn("Invalid recipe filter regex '{}': {}", s, e.getMessage());
            }
        }
        return out;
    }

    public boolean isTypeIgnored(ResourceLocation typeId) {
        return ignoredTypes.contains(typeId);
    }

    public Set<ResourceLocation> ignoredTypes() {
        // Set.copyOf returns an unmodifiable copy, so callers cannot change the filter's own set.
        return Set.copyOf(ignoredTypes);
    }

    public boolean alwaysSkipResult(String resultId) {
        return matchesAny(alwaysSkipResultPatterns, resultId);
    }

    public boolean resultMatchesSkipPattern(String resultId) {
        return matchesAny(skipResultPatterns, resultId);
    }

    public boolean alwaysSkipIngredient(Ingredient ingredient) {
        return ingredientMatches(ingredient, alwaysSkipIngredientPatterns);
    }

    public boolean ingredientMatchesSkipPattern(Ingredient ingredient) {
        return ingredientMatches(ingredient, skipIngredientPatterns);
    }

    private static boolean ingredientMatches(Ingredient ingredient, List<Pattern> patterns) {
        // Returning early when there are no patterns also avoids resolving the ingredient's item
        // stacks.
        if (patterns.isEmpty()) return false;
        ItemStack[] stacks;
        // An exception while resolving the ingredient's stacks counts as no match instead of
        // propagating to the caller.
        try {
            stacks = ingredient.getItems();
        } catch (Exception e) {
            return false;
        }
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // One matching alternative is enough; for example, an ingredient accepting oak or
            // birch planks matches a pattern that fits only the birch ID.
            if (id != null && matchesAny(patterns, id.toString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAny(List<Pattern> patterns, String value) {
        for (Pattern p : patterns) {
            // matches() requires the whole ID to fit, so a pattern must be written as .*iron.* to
            // hit minecraft:iron_ingot.
            if (p.matcher(value).matches()) return true;
        }
        return false;
    }
}
