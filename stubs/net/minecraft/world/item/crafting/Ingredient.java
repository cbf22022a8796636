// Stand-in for Minecraft's Ingredient: the items that may fill one recipe slot.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(Item... items) {
        ItemStack[] stacks = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) stacks[i] = new ItemStack(items[i]);
        return new Ingredient(stacks);
    }

    /** {@code {"item": id}} or an array of those; an unknown item fails, as it fails the recipe in the game. */
    public static Ingredient fromJson(JsonElement json) {
        List<Item> items = new ArrayList<>();
        for (JsonElement el : json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json)) {
            JsonObject obj = el.getAsJsonObject();
            // Only {"item": id} objects are read here; a {"tag": id} ingredient throws, while
            // Minecraft also accepts item tags.
            if (!obj.has("item")) throw new IllegalArgumentException("Unsupported ingredient " + obj);
            ResourceLocation id = ResourceLocation.parse(obj.get("item").getAsString());
            items.add(BuiltInRegistries.ITEM.getOptional(id)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown item '" + id + "'")));
        }
        return of(items.toArray(new Item[0]));
    }

    public ItemStack[] getItems() { return items.clone(); }

    public boolean isEmpty() { return items.length == 0; }
}
