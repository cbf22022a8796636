// Stand-in for Minecraft's ServerPlayer: a connected player with a name, a permission level and a chat.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/**
 * Chat prints to standard output, and the id is always the offline-mode UUID made from the name.
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, String name, int permissionLevel) {
        super(server.overworld(), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }

    public String getScoreboardName() { return name; }

    public void sendSystemMessage(Component message) {
        System.out.println("[" + name + "'s chat] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(name, permissionLevel,
                (message, failure) -> sendSystemMessage(failure ? Component.literal("[error] " + message.getString()) : message));
    }
}
