// Stand-in for Minecraft's BundleContents: the stacks stored in a bundle.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public Iterable<ItemStack> items() { return items; }

    public boolean isEmpty() { return items.isEmpty(); }
}
