// Stand-in for the Accessories API: per-entity equipped accessories, reached by FFItemWeight through reflection only.
package io.wispforest.accessories.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class AccessoriesCapability {
    private static final Map<LivingEntity, AccessoriesCapability> CAPABILITIES = new WeakHashMap<>();

    private final List<SlotEntryReference> equipped = new ArrayList<>();

    private AccessoriesCapability() {}

    public static Optional<AccessoriesCapability> getOptionally(LivingEntity entity) {
        return Optional.ofNullable(CAPABILITIES.get(entity));
    }

    /** Equips a stack in a new accessory slot of the entity. */
    public static void equip(LivingEntity entity, ItemStack stack) {
        CAPABILITIES.computeIfAbsent(entity, e -> new AccessoriesCapability()).equipped.add(new SlotEntryReference(stack));
    }

    public List<SlotEntryReference> getAllEquipped() { return List.copyOf(equipped); }

    /** One equipped accessory. */
    public record SlotEntryReference(ItemStack stack) {}
}
