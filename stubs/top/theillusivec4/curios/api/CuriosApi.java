// Stand-in for the Curios API: per-entity curio slots, reached by FFItemWeight through reflection only.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    public static Optional<CuriosInventory> getCuriosInventory(LivingEntity entity) {
        return Optional.ofNullable(INVENTORIES.get(entity));
    }

    /** Equips a stack in the named slot type's first free slot (each slot type holds 4); false when full. */
    public static boolean equip(LivingEntity entity, String slotType, ItemStack stack) {
        StacksHandler handler = INVENTORIES.computeIfAbsent(entity, e -> new CuriosInventory())
                .curios.computeIfAbsent(slotType, s -> new StacksHandler(4));
        for (int i = 0; i < handler.stacks.getSlots(); i++) {
            if (handler.stacks.getStackInSlot(i).isEmpty()) {
                handler.stacks.setStackInSlot(i, stack);
                return true;
            }
        }
        return false;
    }

    /** The entity's curio slot types by identifier. */
    public static final class CuriosInventory {
        private final Map<String, StacksHandler> curios = new LinkedHashMap<>();

        public Map<String, StacksHandler> getCurios() { return curios; }
    }

    /** The slots of one curio slot type. */
    public static final class StacksHandler {
        private final ItemStackHandler stacks;

        StacksHandler(int slots) {
            stacks = new ItemStackHandler(slots);
        }

        public ItemStackHandler getStacks() { return stacks; }
    }
}
