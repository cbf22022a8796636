/*
 * Client-only entry point for the same mod ID that installs NeoForge's generic configuration
 * screen as the mod's config menu and adds a setup listener that only logs.
 */
package com.bratedex.ffitemweight;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = FFItemWeight.MODID, dist = Dist.CLIENT)
public class FFItemWeightClient {

    public FFItemWeightClient(IEventBus modEventBus, ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        modEventBus.addListener(FFItemWeightClient::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        FFItemWeight.LOGGER.info("FFItemWeight client setup");
    }
}
