/*
 * Loads the mod on the dedicated-server dist. Both clientbound payloads are still registered, but
 * a posted tooltip event gets no lines, so the tooltip subscriber is only wired up on the client
 * dist.
 */
package com.bratedex.ffitemweight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerDistLoadTest {

    @Test
    void dedicatedServerLeavesOutTheClientSubscriber(@TempDir Path dir) throws Exception {
        // The mod is loaded directly rather than through TestWorld, so no server or player exists.
        ModLoader.load(Dist.DEDICATED_SERVER, dir);
        assertEquals(2, PayloadRegistrar.clientbound().size());
        List<Component> lines = new ArrayList<>();
        // The player is null here, and stone is registered inline because no TestWorld setup ran.
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(TestWorld.item("minecraft:stone", new Item())), null, lines));
        assertTrue(lines.isEmpty());
    }
}
