// Stand-in for Minecraft's LivingEntity: attributes, status effects that tick down, and equipment.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute);
            attributes.put(holder, new AttributeInstance(holder, attribute.getDefaultValue()));
        }
    }

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    /** Adds the effect, or replaces the current one when the new one is stronger or lasts longer. */
    public boolean addEffect(MobEffectInstance instance) {
        // This stub checks no immunity and fires no event, unlike the game's addEffect, which
        // consults canBeAffected and lets NeoForge post effect events.
        MobEffectInstance current = effects.get(instance.getEffect());
        if (current != null && (instance.getAmplifier() < current.getAmplifier()
                || instance.getAmplifier() == current.getAmplifier() && instance.getDuration() <= current.getDuration())) {
            return false;
        }
        effects.put(instance.getEffect(), instance);
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }

    public Collection<MobEffectInstance> getActiveEffects() { return Collections.unmodifiableCollection(effects.values()); }

    protected void tickEffects() {
        // Expired effects are dropped here without the removal callbacks and events the game runs.
        effects.values().removeIf(effect -> !effect.tick());
    }
}
