// Stand-in for Minecraft's BuiltInRegistries: items, recipe types, mob effects and attributes, with the vanilla entries the mod reads.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<RecipeType<?>> RECIPE_TYPE = new Registry<>(Registries.RECIPE_TYPE, null);
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT, null);
    public static final Registry<Attribute> ATTRIBUTE = new Registry<>(Registries.ATTRIBUTE, null);
    public static final List<Registry<?>> ALL = List.of(ITEM, RECIPE_TYPE, MOB_EFFECT, ATTRIBUTE);

    static {
        // Air is the only item this stub registers, whereas the game's item registry holds every
        // vanilla item.
        Registry.register(ITEM, ResourceLocation.withDefaultNamespace("air"), new Item());
        for (String type : new String[]{"crafting", "smelting", "blasting", "smoking", "campfire_cooking",
                "stonecutting", "smithing"}) {
            RecipeType.simple(ResourceLocation.withDefaultNamespace(type));
        }
        for (String effect : new String[]{"speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health",
                "instant_damage", "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance",
                "water_breathing", "invisibility", "blindness", "night_vision", "hunger", "weakness", "poison",
                "wither", "health_boost", "absorption", "saturation", "glowing", "levitation", "luck", "unluck",
                "slow_falling", "conduit_power", "dolphins_grace", "bad_omen", "hero_of_the_village", "darkness",
                "trial_omen", "raid_omen", "wind_charged", "weaving", "oozing", "infested"}) {
            // This stub builds each effect with no arguments, so none gets the category or colour
            // the game gives it.
            Registry.register(MOB_EFFECT, ResourceLocation.withDefaultNamespace(effect), new MobEffect());
        }
        Object[][] attributes = {
                {"armor", 0.0}, {"armor_toughness", 0.0}, {"attack_damage", 2.0}, {"attack_knockback", 0.0},
                {"attack_speed", 4.0}, {"block_break_speed", 1.0}, {"block_interaction_range", 4.5},
                {"burning_time", 1.0}, {"entity_interaction_range", 3.0}, {"explosion_knockback_resistance", 0.0},
                {"fall_damage_multiplier", 1.0}, {"flying_speed", 0.4}, {"follow_range", 32.0}, {"gravity", 0.08},
                {"jump_strength", 0.42}, {"knockback_resistance", 0.0}, {"luck", 0.0}, {"max_absorption", 0.0},
                {"max_health", 20.0}, {"mining_efficiency", 0.0}, {"movement_efficiency", 0.0},
                {"movement_speed", 0.7}, {"oxygen_bonus", 0.0}, {"safe_fall_distance", 3.0}, {"scale", 1.0},
                {"sneaking_speed", 0.3}, {"step_height", 0.6}, {"submerged_mining_speed", 0.2},
                {"sweeping_damage_ratio", 0.0}, {"water_movement_efficiency", 0.0}};
        for (Object[] a : attributes) {
            // Each attribute here gets only a name key and a default value, while the game's
            // attributes also carry minimum and maximum bounds.
            Registry.register(ATTRIBUTE, ResourceLocation.withDefaultNamespace((String) a[0]),
                    new Attribute("attribute.name." + a[0], (Double) a[1]));
        }
    }

    private BuiltInRegistries() {}
}
