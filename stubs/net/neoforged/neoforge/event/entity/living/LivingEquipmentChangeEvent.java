// Stand-in for NeoForge's LivingEquipmentChangeEvent: an entity's equipment slot changed.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class LivingEquipmentChangeEvent extends Event {
    private final LivingEntity entity;

    /**
     * Drops slot, from and to, which NeoForge exposes.
     */
    public LivingEquipmentChangeEvent(LivingEntity entity, EquipmentSlot slot, ItemStack from, ItemStack to) {
        this.entity = entity;
    }

    public LivingEntity getEntity() { return entity; }
}
