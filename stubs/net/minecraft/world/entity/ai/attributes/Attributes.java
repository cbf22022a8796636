// Stand-in for Minecraft's Attributes: holders of the vanilla attributes the mod reads.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only armour and toughness exist here, unlike Minecraft's full list.
 */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = get("armor");
    public static final Holder<Attribute> ARMOR_TOUGHNESS = get("armor_toughness");

    private Attributes() {}

    private static Holder<Attribute> get(String name) {
        return BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.withDefaultNamespace(name)).orElseThrow();
    }
}
