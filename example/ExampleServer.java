// The start: plays the game's part for FFItemWeight on a world folder (items.txt, datapacks/, config/)
// and reads console verbs until "stop". Every verb posts the event the game would post.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.wispforest.accessories.api.AccessoriesCapability;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.CuriosApi;

import com.bratedex.ffitemweight.api.EncumbranceLevel;
import com.bratedex.ffitemweight.api.ItemWeightAPI;

public final class ExampleServer {
    /**
     * Maps each registered item to the second word of its items.txt line when that word is not
     * armor. That covers container, bundle, handler and any other word. give reads it to decide
     * where "with" contents go, and an item absent here gets "", which refuses contents.
     */
    private static final Map<Item, String> CONTAINER_KINDS = new HashMap<>();

    private final MinecraftServer server;
    private final ServerPlayer player;
    /**
     * The shared client instance; main points its player and level at the server's player and
     * overworld, so hud, screen, close and config all act for that one player.
     */
    private final Minecraft mc = Minecraft.getInstance();

    private ExampleServer(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public static void main(String[] args) throws Exception {
        // The world folder is the first argument, else example/world; items.txt and config/ are
        // resolved inside it.
        Path world = Path.of(args.length > 0 ? args[0] : "example/world");
        // Items enter the registry before the mod loads and the server starts, so every later step
        // that looks an item up by id can find it.
        registerItems(world.resolve("items.txt"));
        ModLoader.load(Dist.CLIENT, world.resolve("config"));

        MinecraftServer server = new MinecraftServer(world);
        server.start();
        ServerPlayer player = new ServerPlayer(server, "Dev", 4);
        // Client and server share one player object, so client-side and server-side lookups answer
        // for the same inventory.
        Minecraft.getInstance().player = player;
        Minecraft.getInstance().level = server.overworld();
        server.getPlayerList().placeNewPlayer(player);

        ExampleServer example = new ExampleServer(server, player);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Ready. Verbs: /<command>, give, wear, accessory, curio, enchant, xp, creative, tick, "
                + "status, tooltip, hud, screen, close, config, stop");
        // Reads until end of input or a "stop" line; blank lines and lines starting with # are
        // skipped, so a commented script can be piped in.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            // A RuntimeException from a verb (unknown item, bad number, missing word, full
            // inventory) is printed and the loop goes on with whatever state the verb left.
            try {
                example.run(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        // The player is taken off the player list while the server still runs, and only then is
        // the server stopped.
        server.getPlayerList().remove(player);
        server.stop();
        System.out.println("Stopped.");
    }

    /** {@code id [armor <slot> <defense> <toughness> | container | bundle | handler <slots>]} a line. */
    private static void registerItems(Path file) throws Exception {
        for (String line : Files.readAllLines(file)) {
            // Trimmed and split on runs of whitespace; a blank line splits to one empty word,
            // which the next check skips along with # lines.
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            // Only an armor line builds an ArmorItem, from words 2 to 4 as slot name (an
            // EquipmentSlot constant in any case), defense and toughness; every other line makes a
            // plain Item.
            Item item = w.length > 1 && w[1].equals("armor")
                    ? new ArmorItem(slot(w[2]), Integer.parseInt(w[3]), Float.parseFloat(w[4])) : new Item();
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(w[0]), item);
            // Any second word other than armor is recorded, so "handler 4" stores "handler", and
            // an unknown word is stored too but matches no case in give.
            if (w.length > 1 && !w[1].equals("armor")) CONTAINER_KINDS.put(item, w[1]);
            // A bare "handler" is recorded as a kind but gets no capability. For "t:sack handler
            // 3" the registered factory returns a fresh 3-slot ItemStackHandler each time it is
            // called.
            if (w.length > 2 && w[1].equals("handler")) {
                int slots = Integer.parseInt(w[2]);
                Capabilities.ItemHandler.ITEM.registerForItems((stack, ctx) -> new ItemStackHandler(slots), item);
            }
        }
    }

    private void run(String line) {
        // Each case reads fixed word positions, so a missing word raises
        // ArrayIndexOutOfBoundsException, which main prints.
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "give" -> give(w);
            // wear replaces whatever is in the named slot with a single item, e.g. "wear chest
            // t:plate".
            case "wear" -> player.setItemSlot(slot(w[1]), stack(w[2], 1));
            case "accessory" -> AccessoriesCapability.equip(player, stack(w[1], 1));
            case "curio" -> CuriosApi.equip(player, "curio", stack(w[1], 1));
            // enchant <slot> <enchantment id> <level>: the enchantment is resolved from the
            // server's dynamic registry, throwing if the id is absent. The slot's stack is
            // enchanted in place and then set again with setItemSlot.
            case "enchant" -> {
                Holder<Enchantment> enchantment = server.registryAccess()
                        .<Enchantment>lookupOrThrow(Registries.ENCHANTMENT)
                        .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(w[2])));
                ItemStack stack = player.getItemBySlot(slot(w[1]));
                stack.enchant(enchantment, Integer.parseInt(w[3]));
                player.setItemSlot(slot(w[1]), stack);
            }
            // Sets the experience level field directly, without going through the level-up path.
            case "xp" -> player.experienceLevel = Integer.parseInt(w[1]);
            // Any word other than "on" turns instant building off.
            case "creative" -> player.getAbilities().instabuild = w[1].equals("on");
            case "tick" -> {
                // n defaults to 1 and each pass is one full server tick; the printed tickCount
                // lets a script check how many ticks the player has seen.
                for (int i = 0, n = w.length > 1 ? Integer.parseInt(w[1]) : 1; i < n; i++) server.tickServer();
                System.out.println("tickCount=" + player.tickCount);
            }
            case "status" -> status();
            case "tooltip" -> tooltip(w);
            case "hud" -> {
                // A fresh GuiGraphics records the draw calls that HUD listeners make during the
                // post, and print lists them.
                GuiGraphics g = new GuiGraphics();
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
                print(g);
            }
            case "screen" -> {
                // A new InventoryScreen is opened each time, and only the after-render event is
                // posted, so only what listeners overlay on it is recorded.
                mc.setScreen(new InventoryScreen(player));
                GuiGraphics g = new GuiGraphics();
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(mc.screen, g));
                print(g);
            }
            case "close" -> {
                // The container-close event is posted only when the open screen is a container
                // screen; the screen is cleared in every case.
                if (mc.screen instanceof AbstractContainerScreen<?> screen) {
                    NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(player, screen.getMenu()));
                }
                mc.setScreen(null);
            }
            case "config" -> {
                // Throws NoSuchElementException if the mod or its config-screen factory is absent;
                // the screen is built with no parent and rendered once at mouse 0,0 with partial
                // tick 0.
                ModContainer mod = ModLoader.getContainer("ffitemweight").orElseThrow();
                Screen screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null);
                mc.setScreen(screen);
                GuiGraphics g = new GuiGraphics();
                screen.render(g, 0, 0, 0f);
                print(g);
            }
            default -> {
                // A line starting with / runs as the player's command and keeps its slash, which
                // performPrefixedCommand accepts; any other unknown word throws.
                if (!line.startsWith("/")) throw new IllegalArgumentException("unknown verb " + w[0]);
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            }
        }
    }

    /** {@code give <item> [count] [with <item> <count>...]}: contents go where the item keeps them. */
    private void give(String[] w) {
        // i points at the word after the item id.
        int i = 2;
        // Word 2 is a count unless it is "with". For "give t:box 2 with t:ingot 3 t:feather 1"
        // count is 2 and i moves to 3; for "give t:box with t:ingot 3" count is 1 and i stays 2.
        int count = w.length > 2 && !w[2].equals("with") ? Integer.parseInt(w[i++]) : 1;
        ItemStack stack = stack(w[1], count);
        List<ItemStack> contents = new ArrayList<>();
        if (i < w.length && w[i].equals("with")) {
            // Reads id and count pairs after "with"; the loop needs both words, so an odd trailing
            // id is ignored. In the example above, contents become 3 ingots, then 1 feather.
            for (i++; i + 1 < w.length; i += 2) contents.add(stack(w[i], Integer.parseInt(w[i + 1])));
        }
        if (!contents.isEmpty()) {
            // Contents go where the item's kind keeps them: container and bundle as data
            // components, handler into the capability slot by slot in order. An item with no kind
            // throws before anything reaches the inventory.
            switch (CONTAINER_KINDS.getOrDefault(stack.getItem(), "")) {
                case "container" -> stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
                case "bundle" -> stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(contents));
                case "handler" -> {
                    // The cast relies on the capability being the ItemStackHandler registered in
                    // registerItems, whose slot count comes from items.txt.
                    var handler = (ItemStackHandler) stack.getCapability(Capabilities.ItemHandler.ITEM);
                    for (int s = 0; s < contents.size(); s++) handler.setStackInSlot(s, contents.get(s));
                }
                default -> throw new IllegalArgumentException(w[1] + " holds no items");
            }
        }
        // A full inventory throws, so no pickup event is posted for a stack that was not stored.
        if (!player.getInventory().add(stack)) throw new IllegalStateException("inventory full");
        // Posts the pickup event the game would post for a stack taken from the ground.
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, stack));
        // Locale.ROOT keeps the decimal point a dot whatever the system locale.
        System.out.printf(Locale.ROOT, "Gave %s (stack weight %.2f)%n", stack, ItemWeightAPI.getWeight(stack));
    }

    private void status() {
        // Reads the band, total, next threshold, multiplier and flat bonus for the same player;
        // the next threshold comes from WeightManager directly rather than through ItemWeightAPI.
        EncumbranceLevel band = ItemWeightAPI.getPlayerEncumbrance(player);
        System.out.printf(Locale.ROOT, "total weight %.2f | band %d %s | next threshold %.2f | multiplier %.3f | flat bonus %.2f%n",
                ItemWeightAPI.getPlayerTotalWeight(player), band.level(), band.displayName(),
                com.bratedex.ffitemweight.WeightManager.getPlayerNextEncumbranceThreshold(player),
                ItemWeightAPI.getPlayerCapacityMultiplier(player), ItemWeightAPI.getPlayerCapacityFlatBonus(player));
        // Every active effect is printed with its registry id, amplifier and remaining ticks,
        // whatever its source.
        for (MobEffectInstance effect : player.getActiveEffects()) {
            System.out.printf("effect %s amplifier %d, %d ticks left%n",
                    BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()), effect.getAmplifier(), effect.getDuration());
        }
        // Walks every registered attribute and prints only those carrying at least one modifier,
        // so unmodified attributes stay out of the output.
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            AttributeInstance instance = player.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
            if (instance.getModifiers().isEmpty()) continue;
            System.out.printf(Locale.ROOT, "attribute %s = %.4f (base %.4f, modifiers %s)%n",
                    BuiltInRegistries.ATTRIBUTE.getKey(attribute), instance.getValue(), instance.getBaseValue(), instance.getModifiers());
        }
    }

    private void tooltip(String[] w) {
        ItemStack stack = stack(w[1], 1);
        // The list starts with the item id as its first line, so listeners append after it as they
        // would after an item name.
        List<Component> lines = new ArrayList<>(List.of(Component.literal(w[1])));
        // Shift is held only while the event is posted and is released right after, so later
        // tooltips are unaffected; "tooltip t:ingot shift" shows the shifted form.
        Screen.setShiftDown(w.length > 2 && w[2].equals("shift"));
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines));
        Screen.setShiftDown(false);
        for (Component c : lines) {
            StringBuilder parts = new StringBuilder();
            // Each line prints its text, its own color, then " + color" for each sibling
            // component.
            for (Component part : c.getSiblings()) parts.append(" + ").append(part.getStyle().getColor());
            System.out.println("  " + c.getString() + "   [" + c.getStyle().getColor() + parts + "]");
        }
    }

    private static void print(GuiGraphics g) {
        // An empty call list prints a marker, so nothing drawn is distinguishable from no output.
        if (g.calls().isEmpty()) System.out.println("(nothing drawn)");
        g.calls().forEach(call -> System.out.println("  " + call));
    }

    /**
     * An unknown id throws IllegalArgumentException naming it, which main prints.
     */
    private static ItemStack stack(String id, int count) {
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
        return new ItemStack(item, count);
    }

    private static EquipmentSlot slot(String name) {
        // Enum.valueOf throws IllegalArgumentException for an unknown slot name.
        return EquipmentSlot.valueOf(name.toUpperCase(Locale.ROOT));
    }
}
