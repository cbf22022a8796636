// Stand-in for Mojang brigadier's CommandDispatcher: holds the registered command trees and executes input against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    // Registering a literal with an existing name replaces the earlier tree.
    public void register(LiteralArgumentBuilder<S> command) {
        // The earlier tree is dropped whole here, while brigadier merges the new literal's
        // children and command into the node already registered under that name.
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String trimmed = input.trim();
        // Input is cut at whitespace, and each argument parses exactly one token, so an argument
        // can never hold spaces here. Brigadier's argument types read from the remaining input, so
        // quoted and greedy strings there can span several words.
        String[] tokens = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
        Map<String, Object> arguments = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> children = new ArrayList<>(roots.values());
        ArgumentBuilder<S, ?> node = null;
        StringBuilder consumed = new StringBuilder();

        for (String token : tokens) {
            node = step(children, token, source, arguments, consumed);
            children = node.getArguments();
            consumed.append(consumed.length() == 0 ? "" : " ").append(token);
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    // Picks the child matching one token: visible literals first, then arguments that parse it.
    private ArgumentBuilder<S, ?> step(List<? extends ArgumentBuilder<S, ?>> children, String token, S source,
            Map<String, Object> arguments, CharSequence consumed) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal
                    && literal.getLiteral().equals(token) && child.getRequirement().test(source)) {
                return child;
            }
        }
        CommandSyntaxException parseError = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> required && child.getRequirement().test(source)) {
                try {
                    arguments.put(required.getName(), required.getType().parse(token));
                    return child;
                } catch (CommandSyntaxException e) {
                    if (parseError == null) {
                        parseError = e;
                    }
                }
            }
        }
        if (parseError != null) {
            throw parseError;
        }
        String prefix = consumed.length() == 0 ? "" : consumed + " ";
        throw new CommandSyntaxException(UNKNOWN + ", see below for error: " + prefix + token + "<--[HERE]");
    }
}
