// Stand-in for Mojang brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a command failed with a readable message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
