// Stand-in for Minecraft's AbstractContainerScreen: a screen showing a menu's slots, centred on the window.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() { return menu; }

    /**
     * This stub computes the value on each call, where the game returns leftPos, which it sets in
     * init().
     */
    public int getGuiLeft() { return (width - imageWidth) / 2; }

    public int getGuiTop() { return (height - imageHeight) / 2; }
}
