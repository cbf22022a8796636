// Stand-in for Minecraft's MinecraftServer: a world's datapacks, registries, recipes, players and commands;
// start, stop, /reload and the tick post the events the game posts.
package net.minecraft.server;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry access holds only enchantments read from datapack JSON, and a broken one is logged
 * and skipped, whereas Minecraft aborts the world load on registry errors.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final Path worldDir;
    private final RegistryAccess.Frozen registryAccess;
    private final Level overworld;
    private final PlayerList playerList = new PlayerList(this);
    private ResourceManager resourceManager;
    private RecipeManager recipeManager;
    private Commands commands;

    /** Reads the world's datapacks ({@code <world>/datapacks/*}) and the enchantment registry they define. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        loadResources();
        Registry<Enchantment> enchantments = new Registry<>(Registries.ENCHANTMENT, null);
        for (Map.Entry<ResourceLocation, Resource> e : resourceManager.listResources("enchantment",
                id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring("enchantment/".length(), path.length() - ".json".length()));
            try (Reader reader = new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8)) {
                Registry.register(enchantments, id, Enchantment.fromJson(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception ex) {
                LOGGER.error("Failed to load enchantment {}: {}", id, ex.toString());
            }
        }
        registryAccess = new RegistryAccess.Frozen(enchantments);
        overworld = new Level(registryAccess, false);
    }

    private void loadResources() {
        List<Path> packs;
        try (Stream<Path> list = Files.isDirectory(worldDir.resolve("datapacks"))
                ? Files.list(worldDir.resolve("datapacks")) : Stream.empty()) {
            packs = list.filter(Files::isDirectory).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        resourceManager = new ResourceManager(packs);
        recipeManager = new RecipeManager(resourceManager);
    }

    /** Builds the commands, then fires the starting and started events. */
    public void start() {
        commands = new Commands(this);
        // No ServerAboutToStartEvent is posted before this, unlike NeoForge.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        LOGGER.info("Done! {} datapack resources ready", worldDir);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Fires the stopped event. */
    public void stop() {
        // Unlike NeoForge, no ServerStoppingEvent is posted before this one.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    /** What /reload does: datapacks read again, then the datapack sync for every player. */
    public void reloadResources() {
        // Runs synchronously and returns nothing, whereas Minecraft's reload is asynchronous and
        // returns a future.
        loadResources();
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
    }

    /** One server tick: the level's clock and every player. */
    public void tickServer() {
        // Only the clock and the players advance, with no level or entity ticking.
        overworld.setGameTime(overworld.getGameTime() + 1);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) player.tick();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Server", 4, (message, failure) ->
                System.out.println((failure ? "[error] " : "") + message.getString()));
    }

    public ResourceManager getResourceManager() { return resourceManager; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public Level overworld() { return overworld; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }
}
