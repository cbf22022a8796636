// Stand-in for NeoForge's ConfigurationScreen: lists a mod's config files, one entry per file.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    public Screen getParent() { return parent; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int y = 40;
        // Only text lines are drawn here; NeoForge's screen instead gives each config a button
        // that opens an editable list of its values.
        for (ModConfig config : mod.getConfigs()) {
            String type = config.getType().name().charAt(0) + config.getType().name().substring(1).toLowerCase();
            graphics.drawString(Minecraft.getInstance().font, type + " Settings (" + config.getFileName() + ", "
                    + config.getSpec().getValues().size() + " values)", 40, y, 0xFFFFFF, false);
            y += 24;
        }
    }
}
