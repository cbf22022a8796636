// Stand-in for Minecraft's ArmorItem: an item worn in one armour slot, with defense and toughness.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;
    private final int defense;
    private final float toughness;

    public ArmorItem(EquipmentSlot slot, int defense, float toughness) {
        this.slot = slot;
        this.defense = defense;
        this.toughness = toughness;
    }

    public int getDefense() { return defense; }

    public float getToughness() { return toughness; }
}
