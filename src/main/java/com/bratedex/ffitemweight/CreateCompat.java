package com.bratedex.ffitemweight;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Optional Create compatibility. Create is only detected by class name, so that
 * FFItemWeight still loads when Create is absent.
 */
public final class CreateCompat {

    /**
     * Null means not checked yet; after the first check the result, true or false, is kept.
     */
    private static Boolean createPresent = null;
    private static Boolean aeronauticsPresent = null;

    private CreateCompat() {
    }

    public static boolean isCreateLoaded() {
        if (createPresent == null) {
            // initialize=false loads the class without running Create's static initialisers.
            // Either class name counts as present.
            createPresent = classExists("com.simibubi.create.Create")
                    || classExists("com.simibubi.create.AllRecipeTypes");
            if (createPresent) {
                FFItemWeight.LOGGER.info(
                        "Create detected – recipe modifiers & filters for Create processing enabled");
            }
        }
        return createPresent;
    }

    /**
     * Detects Create: Aeronautics without hard-referencing its classes, either by a known
     * main class name or by items registered under its namespace. The result is cached.
     */
    public static boolean isAeronauticsLoaded() {
        if (aeronauticsPresent == null) {
            // Class names are tried first, then a registry scan. The first outcome is cached for
            // the session.
            aeronauticsPresent = classExists("com.rhyhcode.createaeronautics.CreateAeronautics")
                    || classExists("com.simibubi.createaeronautics.CreateAeronautics")
                    || classExists("ryanhcode.createaeronautics.CreateAeronautics")
                    // fallback: any item registered under one of the possible namespaces
                    || namespaceHint("createaeronautics")
                    || namespaceHint("create_aeronautics");
            if (aeronauticsPresent) {
                FFItemWeight.LOGGER.info(
                        "Create Aeronautics detected – item weights apply to aeronautics items via registry scan");
            }
        }
        return aeronauticsPresent;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name, false, CreateCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean namespaceHint(String ns) {
        // Scan the item registry for any item under the given namespace.
        try {
            for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
                if (id.getNamespace().equals(ns)) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Runs the mod detection so that detected Create-adjacent mods are logged.
     */
    public static void logStatus() {
        // Return values are ignored; the calls fill the caches and log any mod found.
        isCreateLoaded();
        isAeronauticsLoaded();
    }
}
