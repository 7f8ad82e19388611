// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses a typed line and runs it.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChildren().get(node.getName());
    }

    public CommandNode<S> getRoot() { return root; }

    /** Parses the line (without a leading slash) and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        // Unlike Brigadier, the line is trimmed first, so leading and trailing spaces still parse.
        CommandNode<S> node = parse(root, input.trim(), 0, source, arguments);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Literals are tried before arguments; a branch that does not reach the line's end gives way to the next. */
    private CommandNode<S> parse(CommandNode<S> node, String input, int start, S source, Map<String, Object> arguments) {
        if (start >= input.length()) return node;
        if (start > 0) {
            if (input.charAt(start) != ' ') return null;
            start++;
        }
        for (CommandNode<S> child : node.getChildren().values()) {
            if (child.getType() != null || !child.canUse(source)) continue;
            String literal = child.getName();
            int end = start + literal.length();
            if (input.startsWith(literal, start) && (end == input.length() || input.charAt(end) == ' ')) {
                CommandNode<S> found = parse(child, input, end, source, arguments);
                if (found != null) return found;
            }
        }
        // Unlike Brigadier, which stops trying argument children once a literal child matches the
        // word, this stub still tries them when that literal's branch fails.
        for (CommandNode<S> child : node.getChildren().values()) {
            if (child.getType() == null || !child.canUse(source)) continue;
            int end = child.getType().end(input, start);
            if (end <= start) continue;
            Map<String, Object> attempt = new HashMap<>(arguments);
            attempt.put(child.getName(), child.getType().parse(input.substring(start, end)));
            CommandNode<S> found = parse(child, input, end, source, attempt);
            if (found != null) {
                arguments.putAll(attempt);
                return found;
            }
        }
        return null;
    }
}
