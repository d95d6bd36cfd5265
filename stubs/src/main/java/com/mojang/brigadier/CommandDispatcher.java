// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree, parses a line word by word and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    /**
     * Parses the whole remaining line (literal and argument nodes, requirements checked on the way)
     * and runs the command of the last node. Unknown, incomplete or malformed input throws.
     */
    public int execute(StringReader input, S source) throws CommandSyntaxException {
        int start = input.getCursor();
        Parse<S> parse = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>());
        if (parse.reader.canRead()) {
            // Rethrows the first child error recorded at the stopping node even when several
            // children failed. Brigadier rethrows a child error only when exactly one failed,
            // otherwise it reports an unknown command or argument.
            if (parse.error != null) throw parse.error;
            String message = parse.node == root ? "Unknown command" : "Incorrect argument for command";
            throw CommandSyntaxException.at(parse.reader, message);
        }
        if (parse.node == root || parse.node.getCommand() == null) {
            throw CommandSyntaxException.at(parse.reader, "Unknown or incomplete command");
        }
        String line = input.getString().substring(start);
        // Runs only the last node's command, whereas Brigadier's dispatcher also follows redirects
        // and forks and returns their combined result.
        return parse.node.getCommand().run(new CommandContext<>(source, line, parse.arguments));
    }

    /** Where parsing stopped: the last node read, the arguments so far, the reader and the first error there. */
    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, StringReader reader,
                            CommandSyntaxException error) {}

    private Parse<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        Parse<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() != ' ') {
                    throw CommandSyntaxException.at(r, "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                continue;
            }
            Parse<S> result;
            if (r.canRead(2)) {
                r.skip();
                result = parseNodes(child, r, source, args);
            } else {
                result = new Parse<>(child, args, r, null);
            }
            if (!result.reader.canRead()) return result;
            if (best == null || result.reader.getCursor() > best.reader.getCursor()) best = result;
        }
        if (best != null) return best;
        return new Parse<>(node, arguments, reader, error);
    }
}
