// Stand-in for Minecraft's Player: inventory, abilities, experience level, equipment slots and the tick.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    public int experienceLevel;

    protected Player(Level level, UUID uuid) {
        super(level, uuid);
        getAttribute(BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.withDefaultNamespace("movement_speed"))
                .orElseThrow()).setBaseValue(0.1);
        getAttribute(BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.withDefaultNamespace("attack_damage"))
                .orElseThrow()).setBaseValue(1.0);
    }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    /** Puts a stack in an equipment slot and fires the change event, as the game does on its next tick. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> { return; }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
        // This stub posts the event at once, even when the old and new stacks match, while the
        // game compares them first.
        NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, old, stack));
    }

    /** One game tick: counters and effects advance, then the tick event fires. */
    public void tick() {
        // This stub fires only the Post event, while NeoForge also posts PlayerTickEvent.Pre and
        // the game's tick does far more.
        tickCount++;
        tickEffects();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
