// Stand-in for Minecraft's Component: chat text, literal or translated through the lang files on the classpath.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** The text of this component and its siblings, translations resolved from {@code assets/<ns>/lang/en_us.json}. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();
}
