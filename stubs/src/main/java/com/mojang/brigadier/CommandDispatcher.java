// Stand-in for Mojang brigadier's com.mojang.brigadier.CommandDispatcher: command tree, parse and execute of a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns the builder it was given, where brigadier builds the tree and returns a
     * LiteralCommandNode.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        // Each registration stays its own root, tried in order; brigadier merges a literal
        // registered twice into one node.
        roots.add(command);
        return command;
    }

    /** Parses the line (words split by spaces, no leading slash) against the tree and runs the matched command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.strip();
        // Each argument is one space-separated word, unlike brigadier's StringReader, which reads
        // quoted and greedy strings across spaces.
        String[] words = line.isEmpty() ? new String[0] : line.split(" +");
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(roots, null, words, 0, line, source, arguments);
        return command.run(new CommandContext<>(source, line, arguments));
    }

    private Command<S> parse(List<ArgumentBuilder<S, ?>> children, ArgumentBuilder<S, ?> node, String[] words, int index,
                             String line, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (index == words.length) {
            if (node != null && node.getCommand() != null) return node.getCommand();
            throw error("Unknown or incomplete command", words, index, line);
        }
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.getRequirement().test(source)) continue;
            Object value;
            try {
                value = child.parseWord(words[index]);
            } catch (CommandSyntaxException e) {
                if (failure == null) failure = error(e.getMessage(), words, index + 1, line);
                continue;
            }
            if (value == null) continue;
            Map<String, Object> next = new HashMap<>(arguments);
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) next.put(argument.getName(), value);
            try {
                Command<S> command = parse(child.getArguments(), child, words, index + 1, line, source, next);
                arguments.putAll(next);
                return command;
            } catch (CommandSyntaxException e) {
                failure = e;
            }
        }
        if (failure != null) throw failure;
        throw error(index == 0 ? "Unknown or incomplete command" : "Incorrect argument for command", words, index + 1, line);
    }

    /** Message plus vanilla's context: the line up to the error (last 10 characters) and "<--[HERE]". */
    private static CommandSyntaxException error(String message, String[] words, int upTo, String line) {
        String shown = String.join(" ", Arrays.copyOfRange(words, 0, Math.min(upTo, words.length)));
        String context = shown.length() > 10 ? "..." + shown.substring(shown.length() - 10) : shown;
        return new CommandSyntaxException(message + ": " + context + "<--[HERE]");
    }
}
