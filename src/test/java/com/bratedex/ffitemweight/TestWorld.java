package com.bratedex.ffitemweight;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

import org.junit.jupiter.api.function.Executable;

/** A world folder with one datapack, the mod loaded as the host loads it, a started server and a joined player. */
final class TestWorld {
    final Path dir;
    MinecraftServer server;
    ServerPlayer player;

    TestWorld(Path dir) {
        this.dir = dir;
    }

    /**
     * Every test registers its ids before start, ahead of the weight table being built.
     */
    static <T extends Item> T item(String id, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id), item);
    }

    static Item item(String id) {
        return item(id, new Item());
    }

    static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    /** Writes {@code datapacks/test/data/<path>}. */
    TestWorld data(String path, String json) {
        try {
            // All files go into a single datapack named "test". WeightTableTest writes files after
            // start and relies on /reload to load them.
            Path file = dir.resolve("datapacks/test/data/" + path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Loads the mod (client dist, as singleplayer), starts the server and joins an operator. */
    TestWorld start() throws Exception {
        // Client dist, so the client tooltip subscriber registers as well. Configs land under
        // dir/config, which ModLoadTest reads.
        ModLoader.load(Dist.CLIENT, dir.resolve("config"));
        server = new MinecraftServer(dir);
        server.start();
        // The host player gets permission level 4. Players added through join get 0.
        player = new ServerPlayer(server, "Tester", 4);
        // The client globals point at the server's own player and overworld, as in singleplayer.
        Minecraft.getInstance().player = player;
        Minecraft.getInstance().level = server.overworld();
        server.getPlayerList().placeNewPlayer(player);
        return this;
    }

    ServerPlayer join(String name) {
        ServerPlayer p = new ServerPlayer(server, name, 0);
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /** Puts the stack in the inventory and fires the pickup event, as picking it up from the ground does. */
    static ItemStack pickUp(Player p, ItemStack stack) {
        p.getInventory().add(stack);
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(p, stack));
        return stack;
    }

    static ItemStack give(Player p, String id, int count) {
        return pickUp(p, stack(id, count));
    }

    /** What the run logs (slf4j-simple writes to the current System.err). */
    static String log(Executable run) throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush so every write is in the buffer before it is read back.
        System.setErr(new PrintStream(out, true));
        try {
            run.execute();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    /** Runs a command line with the given permission level; returns the replies, failures prefixed "!". */
    List<String> command(int permission, String line) {
        List<String> out = new ArrayList<>();
        server.getCommands().performPrefixedCommand(new CommandSourceStack("test", permission,
                (message, failure) -> out.add((failure ? "!" : "") + message.getString())), line);
        return out;
    }

    void tick(int n) {
        // One call is one server tick. The player-weight cache test counts these exactly.
        for (int i = 0; i < n; i++) server.tickServer();
    }
}
