// Stand-in for FML's FMLCommonSetupEvent: mod-bus event after mods are constructed, on both sides.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {}
