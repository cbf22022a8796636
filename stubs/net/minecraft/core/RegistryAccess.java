// Stand-in for Minecraft's RegistryAccess: the server's set of registries (built-in plus datapack ones).
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess extends HolderLookup.Provider {

    /**
     * A class built from the registries passed in, whereas the game's Frozen is an interface; a
     * dynamic registry with a built-in key replaces it.
     */
    final class Frozen implements RegistryAccess {
        private final Map<ResourceLocation, Registry<?>> registries = new HashMap<>();

        /** The built-in registries plus the given datapack registries. */
        public Frozen(Registry<?>... dynamic) {
            for (Registry<?> registry : BuiltInRegistries.ALL) registries.put(registry.key().location(), registry);
            for (Registry<?> registry : dynamic) registries.put(registry.key().location(), registry);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            Registry<?> registry = registries.get(registryKey.location());
            if (registry == null) throw new IllegalStateException("Missing registry: " + registryKey.location());
            return (HolderLookup.RegistryLookup<T>) registry;
        }
    }
}
