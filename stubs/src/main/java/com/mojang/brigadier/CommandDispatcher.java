package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Brigadier's CommandDispatcher: parses a typed line word by word against the registered tree,
 * runs the command at its end and completes a partial line. A later registration of a root name replaces the earlier.
 */
public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        // Replaces a root node of the same name, where Brigadier instead merges the new node into
        // the existing one and keeps both sets of children.
        root.getArguments().removeIf(node -> node.getName().equals(command.getName()));
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        // Splits the line at each space, so a quoted string or greedy argument cannot span words
        // as in Brigadier.
        ArgumentBuilder<S, ?> node = walk(input.split(" ", -1), input, source, arguments);
        if (node.getCommand() == null) throw error("Unknown or incomplete command", input, input.length());
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * Takes a raw line and returns plain texts, where Brigadier's method takes parse results and
     * returns a future of Suggestions.
     */
    public List<String> getCompletionSuggestions(String partial, S source) {
        String[] words = partial.split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        List<String> suggestions = new ArrayList<>();
        try {
            ArgumentBuilder<S, ?> node = walk(Arrays.copyOf(words, words.length - 1), partial, source, arguments);
            for (ArgumentBuilder<S, ?> child : children(node, source)) {
                suggestions.addAll(child.listSuggestions(new CommandContext<>(source, arguments), words[words.length - 1]));
            }
        } catch (CommandSyntaxException ignored) {
            // A line that does not parse up to its last word has nothing to complete.
        }
        return suggestions;
    }

    private ArgumentBuilder<S, ?> walk(String[] words, String input, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        int position = 0;
        for (String word : words) {
            ArgumentBuilder<S, ?> next = null;
            String problem = "Unknown or incomplete command";
            for (ArgumentBuilder<S, ?> child : children(node, source)) {
                try {
                    arguments.put(child.getName(), child.parse(word));
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    if (!(child instanceof LiteralArgumentBuilder)) problem = e.getMessage();
                }
            }
            if (next == null) throw error(problem, input, position);
            node = next;
            position += word.length() + 1;
        }
        return node;
    }

    private List<ArgumentBuilder<S, ?>> children(ArgumentBuilder<S, ?> node, S source) {
        return node.getArguments().stream().filter(child -> child.getRequirement().test(source))
                .sorted(Comparator.comparing(child -> !(child instanceof LiteralArgumentBuilder))).toList();
    }

    private static CommandSyntaxException error(String problem, String input, int position) {
        int end = Math.min(position, input.length());
        return new CommandSyntaxException(problem + " at position " + end + ": " + input.substring(0, end) + "<--[HERE]");
    }
}
