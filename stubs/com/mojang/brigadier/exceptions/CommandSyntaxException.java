// Stand-in for Mojang brigadier's CommandSyntaxException: a command parse or execution failure with a message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
