// Stand-in for Minecraft's InventoryMenu: crafting result and grid, armour, main inventory, hotbar and offhand
// slots at the vanilla positions.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final NonNullList<ItemStack> crafting = NonNullList.withSize(5, ItemStack.EMPTY);

    public InventoryMenu(Inventory inventory) {
        addSlot(new Slot(crafting, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(crafting, 1 + i, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory.armor, 3 - i, 8, 8 + i * 18));
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory.items, 9 + i, 8 + (i % 9) * 18, 84 + (i / 9) * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory.items, i, 8 + i * 18, 142));
        addSlot(new Slot(inventory.offhand, 0, 77, 62));
    }
}
