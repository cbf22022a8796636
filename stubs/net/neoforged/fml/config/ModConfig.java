// Stand-in for FML's ModConfig: ties a ModConfigSpec to a "<modid>-<type>.toml" file and loads/saves it.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfig.class);

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return modId + "-" + type.extension() + ".toml";
    }

    /**
     * Reads the file from configDir into the spec's values, creating it with defaults when missing.
     * Invalid or missing entries are reset to their defaults and the corrected file is written back.
     */
    public void load(Path configDir) {
        // Configs of every type, SERVER included, are read from configDir here, while NeoForge
        // keeps SERVER configs in each world's serverconfig folder and loads them when that server
        // starts.
        Path file = configDir.resolve(getFileName());
        try {
            Files.createDirectories(configDir);
            CommentedConfig read = Files.exists(file) ? parse(file) : null;
            boolean rewrite = read == null;
            if (read == null) {
                LOGGER.info("Writing config file {} with default values", file);
                spec.getValues().forEach(ModConfigSpec.ConfigValue::reset);
            } else {
                for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                    String key = String.join(".", value.getPath());
                    Object raw = lookup(read, value.getPath());
                    if (raw == null) {
                        LOGGER.warn("Config {}: missing entry {}, using default {}", file, key, value.getDefault());
                    } else if (!value.trySet(raw)) {
                        LOGGER.warn("Config {}: invalid value {} for {}, using default {}",
                                file, raw, key, value.getDefault());
                    } else {
                        continue;
                    }
                    value.reset();
                    rewrite = true;
                }
            }
            if (rewrite) {
                write(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load config " + file, e);
        }
    }

    /** Returns the parsed file, or null when it is not valid TOML. */
    private CommentedConfig parse(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new TomlParser().parse(reader);
        } catch (ParsingException e) {
            LOGGER.warn("Config {} could not be parsed ({}); using the defaults", file, e.getMessage());
            return null;
        }
    }

    private static Object lookup(UnmodifiableConfig config, List<String> path) {
        Object current = config;
        for (String part : path) {
            if (!(current instanceof UnmodifiableConfig table)) {
                return null;
            }
            current = table.getRaw(List.of(part));
        }
        return current;
    }

    private void write(Path file) throws IOException {
        CommentedConfig root = TomlFormat.newConfig(LinkedHashMap::new);
        // Tables first, in push order, so the file follows the order of the builder calls.
        for (Map.Entry<List<String>, String> table : spec.getTableComments().entrySet()) {
            if (!root.contains(table.getKey())) {
                root.set(table.getKey(), root.createSubConfig());
            }
            if (table.getValue() != null) {
                root.setComment(table.getKey(), formatComment(table.getValue()));
            }
        }
        for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
            Object current = value.get();
            root.set(value.getPath(), current instanceof Enum<?> e ? e.name() : current);
            if (value.getComment() != null) {
                root.setComment(value.getPath(), formatComment(value.getComment()));
            }
        }
        TomlWriter writer = new TomlWriter();
        writer.setIndent("    ");
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            writer.write(root, out);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Puts a space after the writer's '#' on every comment line. */
    private static String formatComment(String comment) {
        return " " + comment.replace("\n", "\n ");
    }
}
