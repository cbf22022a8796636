// Stand-in for Minecraft's Screen: a GUI screen with a title and size; Shift state is set by the host.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Screen {
    private static boolean shiftDown;

    protected final Component title;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
        width = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        height = Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    public static boolean hasShiftDown() { return shiftDown; }

    /** The keyboard's Shift state, as the window's key callback would set it. */
    public static void setShiftDown(boolean down) { shiftDown = down; }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(Minecraft.getInstance().font, title, width / 2 - Minecraft.getInstance().font.width(title) / 2,
                15, 0xFFFFFF, false);
    }
}
