// Stand-in for Minecraft's RecipeManager: loads data/<ns>/recipe/*.json in the 1.21.1 format.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public RecipeManager(ResourceManager resources) {
        for (Map.Entry<ResourceLocation, Resource> e : resources.listResources("recipe", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring("recipe/".length(), path.length() - ".json".length()));
            try (Reader reader = new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8)) {
                recipes.add(new RecipeHolder<>(id, parse(JsonParser.parseReader(reader).getAsJsonObject())));
            } catch (Exception ex) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, ex.getMessage());
            }
        }
        LOGGER.info("Loaded {} recipes", recipes.size());
    }

    public Collection<RecipeHolder<?>> getRecipes() { return Collections.unmodifiableList(recipes); }

    private static Recipe<?> parse(JsonObject json) {
        ResourceLocation typeId = ResourceLocation.parse(json.get("type").getAsString());
        if (typeId.getNamespace().equals("minecraft")) {
            if (typeId.getPath().startsWith("crafting_")) typeId = ResourceLocation.withDefaultNamespace("crafting");
            if (typeId.getPath().startsWith("smithing_")) typeId = ResourceLocation.withDefaultNamespace("smithing");
        }
        ResourceLocation finalTypeId = typeId;
        // A type with no registry entry gets a new simple type here, where in Minecraft a recipe
        // whose type has no registered serializer fails to load and is skipped.
        RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.getOptional(typeId).orElseGet(() -> RecipeType.simple(finalTypeId));

        NonNullList<Ingredient> ingredients = NonNullList.create();
        if (json.has("pattern")) {
            JsonObject key = json.getAsJsonObject("key");
            for (JsonElement row : json.getAsJsonArray("pattern")) {
                for (char c : row.getAsString().toCharArray()) {
                    if (c == ' ') {
                        ingredients.add(Ingredient.EMPTY);
                    } else if (key.has(String.valueOf(c))) {
                        ingredients.add(Ingredient.fromJson(key.get(String.valueOf(c))));
                    } else {
                        throw new IllegalArgumentException("Pattern references symbol '" + c + "' but it's not defined in the key");
                    }
                }
            }
        }
        if (json.has("ingredients")) {
            for (JsonElement el : json.getAsJsonArray("ingredients")) ingredients.add(Ingredient.fromJson(el));
        }
        for (String field : new String[]{"ingredient", "template", "base", "addition"}) {
            if (json.has(field)) ingredients.add(Ingredient.fromJson(json.get(field)));
        }

        JsonElement result = json.has("result") ? json.get("result")
                : json.has("results") ? json.getAsJsonArray("results").get(0) : null;
        ItemStack stack = ItemStack.EMPTY;
        if (result != null) {
            JsonObject obj = result.isJsonObject() ? result.getAsJsonObject() : null;
            ResourceLocation itemId = ResourceLocation.parse(obj != null ? obj.get("id").getAsString() : result.getAsString());
            stack = new ItemStack(BuiltInRegistries.ITEM.getOptional(itemId)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown item '" + itemId + "'")),
                    obj != null && obj.has("count") ? obj.get("count").getAsInt() : 1);
        }
        // Every recipe becomes this one generic record with its ingredients in a flat list,
        // whereas Minecraft decodes each recipe type with its own serializer into its own recipe
        // class.
        return new JsonRecipe(type, ingredients, stack);
    }

    private record JsonRecipe(RecipeType<?> type, NonNullList<Ingredient> ingredients, ItemStack result)
            implements Recipe<Object> {
        public RecipeType<?> getType() { return type; }

        public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

        public NonNullList<Ingredient> getIngredients() { return ingredients; }
    }
}
