// Stand-in for Minecraft's Enchantment: a datapack enchantment; only its max level and equipment slots are read.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.entity.EquipmentSlot;

public record Enchantment(int maxLevel, Set<EquipmentSlot> slots) {

    /** Reads the 1.21.1 enchantment JSON; {@code slots} holds equipment slot group names. */
    public static Enchantment fromJson(JsonObject json) {
        Set<EquipmentSlot> slots = EnumSet.noneOf(EquipmentSlot.class);
        for (JsonElement el : json.getAsJsonArray("slots")) {
            switch (el.getAsString()) {
                case "any" -> slots.addAll(EnumSet.allOf(EquipmentSlot.class));
                case "hand" -> slots.addAll(EnumSet.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND));
                case "armor" -> slots.addAll(EnumSet.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                        EquipmentSlot.FEET, EquipmentSlot.BODY));
                default -> slots.add(EquipmentSlot.valueOf(el.getAsString().toUpperCase(Locale.ROOT)));
            }
        }
        return new Enchantment(json.get("max_level").getAsInt(), slots);
    }
}
