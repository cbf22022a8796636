// Stand-in for FML's mod loading: reads META-INF/neoforge.mods.toml, constructs each @Mod class for the side,
// registers @EventBusSubscriber classes, loads configs, posts the setup events and calls EMI plugins.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Map<String, ModContainer> LOADED = new LinkedHashMap<>();

    private ModLoader() {}

    /** Loads every mod whose mods.toml is on the classpath, for the given side, with configs in {@code configDir}. */
    public static List<ModContainer> load(Dist dist, Path configDir) throws Exception {
        List<ModContainer> loaded = new ArrayList<>();
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
            Config toml;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            List<Class<?>> classes = scanClasses(url, loader);
            List<Config> mods = toml.get("mods");
            for (Config mod : mods) {
                loaded.add(loadMod(mod.get("modId"), dist, classes, configDir));
            }
        }
        return loaded;
    }

    public static Optional<ModContainer> getContainer(String modId) {
        return Optional.ofNullable(LOADED.get(modId));
    }

    private static ModContainer loadMod(String modId, Dist dist, List<Class<?>> classes, Path configDir) throws Exception {
        LOGGER.info("Loading mod {} on {}", modId, dist);
        ModContainer container = new ModContainer(modId);
        LOADED.put(modId, container);
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(dist)) {
                construct(c, container, dist);
            }
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && sub.modid().equals(modId) && Arrays.asList(sub.value()).contains(dist)) {
                NeoForge.EVENT_BUS.register(c);
                LOGGER.info("Registered event subscriber {}", c.getName());
            }
        }
        for (ModConfig config : container.getConfigs()) config.load(configDir);

        IEventBus modBus = container.getEventBus();
        // Each mod posts all of its setup events before the next mod is even constructed, whereas
        // FML runs each loading phase for every mod before it starts the next phase.
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (dist.isClient()) {
            modBus.post(new FMLClientSetupEvent());
            for (Class<?> c : classes) {
                // The plugin gets a bare anonymous EmiRegistry here; in the game EMI finds these
                // entrypoints itself and passes them its working registry.
                if (c.isAnnotationPresent(EmiEntrypoint.class) && EmiPlugin.class.isAssignableFrom(c)) {
                    ((EmiPlugin) c.getDeclaredConstructor().newInstance()).register(new EmiRegistry() {});
                }
            }
        }
        return container;
    }

    private static void construct(Class<?> modClass, ModContainer container, Dist dist) throws Exception {
        Constructor<?> ctor = modClass.getConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = ctor.getParameterTypes()[i];
            if (type == IEventBus.class) args[i] = container.getEventBus();
            else if (type == ModContainer.class) args[i] = container;
            else if (type == Dist.class) args[i] = dist;
            else throw new IllegalStateException("Unsupported @Mod constructor parameter " + type);
        }
        ctor.newInstance(args);
        LOGGER.info("Constructed {}", modClass.getName());
    }

    /** Every class in the classpath root (folder or jar) that holds the given mods.toml. */
    private static List<Class<?>> scanClasses(URL tomlUrl, ClassLoader loader) throws Exception {
        Path root = ResourceManager.classpathPath(tomlUrl).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String rel = root.relativize(file).toString().replace('\\', '/');
                String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                if (name.endsWith("module-info") || name.endsWith("package-info")) continue;
                classes.add(Class.forName(name, false, loader));
            }
        }
        return classes;
    }
}
