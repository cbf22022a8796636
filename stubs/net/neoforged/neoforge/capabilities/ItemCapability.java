// Stand-in for NeoForge's ItemCapability: per-item providers of a capability, one instance kept per stack.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private final Map<Item, BiFunction<ItemStack, C, T>> providers = new HashMap<>();
    private final Map<ItemStack, T> perStack = new WeakHashMap<>();

    /** What RegisterCapabilitiesEvent.registerItem does. */
    public void registerForItems(BiFunction<ItemStack, C, T> provider, Item... items) {
        for (Item item : items) providers.put(item, provider);
    }

    /** The stack's capability, or null when its item provides none. */
    public T getCapability(ItemStack stack, C context) {
        BiFunction<ItemStack, C, T> provider = providers.get(stack.getItem());
        if (provider == null || stack.isEmpty()) return null;
        return perStack.computeIfAbsent(stack, s -> provider.apply(s, context));
    }
}
