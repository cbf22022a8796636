// Stand-in for FF Utilities' ConfigLists: parses config string lists.
package com.bratedex.ffutilities.api.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ConfigLists {
    private ConfigLists() {}

    /** Valid {@code ns:path<sep>number} entries as a map; anything else is skipped. */
    public static Map<ResourceLocation, Double> idDoubles(List<? extends String> entries, char separator) {
        Map<ResourceLocation, Double> out = new LinkedHashMap<>();
        if (entries == null) return out;
        for (String entry : entries) {
            int sep = entry == null ? -1 : entry.lastIndexOf(separator);
            if (sep < 0) continue;
            ResourceLocation id = ResourceLocation.tryParse(entry.substring(0, sep).trim());
            if (id == null) continue;
            try {
                out.put(id, Double.parseDouble(entry.substring(sep + 1).trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }
}
