// Stand-in for Minecraft's client: the local player and level, options, window, font and the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Player player;
    public Level level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    private final Window window = new Window();

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }

    /** Opens a screen (null closes it); the screen being replaced gets its closing event. */
    public void setScreen(Screen next) {
        if (screen != null && screen != next) NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(screen));
        screen = next;
    }
}
