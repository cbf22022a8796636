/*
 * Loads the mod through a started TestWorld and checks what loading leaves behind. The server and
 * client config files are written under the world's config folder with their default values and
 * comments, and two clientbound payload ids are registered. A tooltip subscriber is active on the
 * client dist that TestWorld.start uses, and it makes the weight category the first tooltip line.
 */
package com.bratedex.ffitemweight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLoadTest {

    @Test
    void hostLoadsTheModWithItsConfigsPayloadsAndClientSubscriber(@TempDir Path dir) throws Exception {
        // Stone must be in the item registry before start, because TestWorld.stack looks the id up
        // there.
        TestWorld.item("minecraft:stone");
        TestWorld world = new TestWorld(dir).start();

        String server = Files.readString(dir.resolve("config/ffitemweight-server.toml"));
        assertTrue(server.contains("defaultWeight = 1.0"), server);
        assertTrue(server.contains("# Fallback unit weight"), server);
        assertTrue(Files.readString(dir.resolve("config/ffitemweight-client.toml")).contains("slotHighlightMode = \"BACKGROUND\""));
        assertEquals(Set.of(ResourceLocation.parse("ffitemweight:weight_sync"), ResourceLocation.parse("ffitemweight:encumbrance_sync")),
                PayloadRegistrar.clientbound().keySet());

        List<Component> lines = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(TestWorld.stack("minecraft:stone", 1), world.player, lines));
        // No datapack gives stone a weight, so it falls back to defaultWeight 1.0, and a weight of
        // 1.0 maps to "Featherweight".
        assertEquals("Featherweight", lines.get(0).getString());
    }
}
