// Stand-in for Minecraft's CommandSourceStack: who runs a command, their permission level, and where replies go.
package net.minecraft.commands;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final String textName;
    private final int permissionLevel;
    private final BiConsumer<Component, Boolean> output;

    /** {@code output} receives each reply and whether it is a failure. */
    public CommandSourceStack(String textName, int permissionLevel, BiConsumer<Component, Boolean> output) {
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get(), false);
    }

    public void sendFailure(Component message) {
        output.accept(message, true);
    }
}
