// Stand-in for NeoForge's ItemEntityPickupEvent: a player picked an item up from the ground.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;

    protected ItemEntityPickupEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    public static class Post extends ItemEntityPickupEvent {
        public Post(Player player, ItemStack originalStack) {
            // Drops originalStack; NeoForge's event keeps it.
            super(player);
        }
    }
}
