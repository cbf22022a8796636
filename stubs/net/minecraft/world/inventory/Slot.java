// Stand-in for Minecraft's Slot: one slot of a menu, backed by a slot of a container list.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Slot {
    private final List<ItemStack> container;
    private final int slot;
    public final int x;
    public final int y;
    /** Position in the menu's slot list, set when added. */
    public int index;

    public Slot(List<ItemStack> container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.get(slot); }

    public boolean isActive() { return true; }
}
