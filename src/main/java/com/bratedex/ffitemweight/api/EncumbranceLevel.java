/*
 * Holds one configured player encumbrance band as an immutable value: its id, numeric level,
 * display name, packed color, capacity, icon, shake strength, and the effect and attribute specs
 * tied to it. The constructor normalizes missing input so the accessors never return a null id,
 * name or list. toWeightCategory() reduces the band to the older name, capacity and color view.
 */
package com.bratedex.ffitemweight.api;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Configured player encumbrance band.
 *
 * <p>A level describes the capacity, display metadata, optional screen-shake
 * strength, and generic effect/attribute hooks associated with one band.</p>
 */
public final class EncumbranceLevel {
    private final ResourceLocation id;
    private final int level;
    private final String displayName;
    private final int color;
    private final double capacity;
    private final ResourceLocation icon;
    private final double shake;
    private final List<EffectSpec> effects;
    private final List<AttributeSpec> attributes;

    public record EffectSpec(ResourceLocation id, int amplifier) {}
    public record AttributeSpec(ResourceLocation id, AttributeModifier.Operation operation, double amount) {}

    public EncumbranceLevel(ResourceLocation id, int level, String displayName, int color,
                            double capacity, ResourceLocation icon, double shake,
                            List<EffectSpec> effects, List<AttributeSpec> attributes) {
        // A null id becomes ffitemweight:unknown, so the display-name fallback below can always
        // read its path.
        this.id = id != null ? id
                : ResourceLocation.fromNamespaceAndPath(
                "ffitemweight", "unknown");
        this.level = level;
        // A null or blank name falls back to the id path; for example, id ffitemweight:heavy with
        // name "  " displays as "heavy".
        this.displayName = (displayName == null || displayName.isBlank())
                ? this.id.getPath() : displayName;
        this.color = color;
        this.capacity = capacity;
        this.icon = icon;
        // Negative shake is clamped to zero; for example, -2.5 is stored as 0.0.
        this.shake = Math.max(0.0, shake);
        // Copying means later edits to the caller's list don't change the band, and null becomes
        // an empty list; List.copyOf throws on null elements.
        this.effects = effects != null ? List.copyOf(effects) : List.of();
        this.attributes = attributes != null ? List.copyOf(attributes) : List.of();
    }

    public ResourceLocation id() { return id; }
    public int level() { return level; }
    public String displayName() { return displayName; }
    public int color() { return color; }
    /**
     * Drops the top byte of the packed color; for example, 0xFF55AA00 gives 0x55AA00.
     */
    public int rgb() { return color & 0xFFFFFF; }
    public double capacity() { return capacity; }
    public ResourceLocation icon() { return icon; }
    public double shake() { return shake; }
    public List<EffectSpec> effects() { return effects; }
    public List<AttributeSpec> attributes() { return attributes; }

    /** Compatibility adapter for callers that still inspect only level name, cap, and color. */
    public WeightCategory toWeightCategory() {
        return new WeightCategory(displayName, capacity, color);
    }
}
