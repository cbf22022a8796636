// Stand-in for NeoForge's PlayerDestroyItemEvent: an item in the player's hands broke or was used up.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class PlayerDestroyItemEvent extends PlayerEvent {
    public PlayerDestroyItemEvent(Player player, ItemStack original) {
        super(player);
    }
}
