// Stand-in for Minecraft's MutableComponent: a styled literal or translatable text with appended siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;

public class MutableComponent implements Component {
    private static Map<String, String> language;

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(Style style) {
        // The whole style is replaced here, while the game's withStyle merges the given style over
        // the current one.
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return Collections.unmodifiableList(siblings); }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String translate() {
        // This stub reads only the en_us.json files in every assets folder on the classpath,
        // whatever language is selected, unlike the game, which uses the chosen language.
        String template = language().get(key);
        if (template == null) return key;
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            // String.format accepts every specifier, such as %d, while the game's translatable
            // text understands only %s, %n$s and %%.
            return String.format(template, resolved);
        } catch (RuntimeException e) {
            return template;
        }
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            try {
                ClassLoader loader = MutableComponent.class.getClassLoader();
                for (URL url : Collections.list(loader.getResources("assets"))) {
                    loadLangFiles(url);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the lang files", e);
            }
        }
        return language;
    }

    private static void loadLangFiles(URL assetsRoot) throws Exception {
        try (var namespaces = Files.list(ResourceManager.classpathPath(assetsRoot))) {
            for (Path ns : namespaces.toList()) {
                Path file = ns.resolve("lang/en_us.json");
                if (!Files.isRegularFile(file)) continue;
                try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    json.entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        }
    }
}
