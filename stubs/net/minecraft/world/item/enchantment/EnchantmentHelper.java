// Stand-in for Minecraft's EnchantmentHelper: reads enchantment levels off an entity's equipment.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** Highest level of the enchantment on the items in its slots. */
    public static int getEnchantmentLevel(Holder<Enchantment> enchantment, LivingEntity entity) {
        int best = 0;
        for (EquipmentSlot slot : enchantment.value().slots()) {
            ItemEnchantments enchantments = entity.getItemBySlot(slot).get(DataComponents.ENCHANTMENTS);
            if (enchantments != null) best = Math.max(best, enchantments.getLevel(enchantment));
        }
        return best;
    }
}
