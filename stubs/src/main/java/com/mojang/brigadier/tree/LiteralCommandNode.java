// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: a fixed keyword in the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead(literal.length())
                && reader.getString().startsWith(literal, start)
                && (!reader.canRead(literal.length() + 1) || reader.getString().charAt(start + literal.length()) == ' ')) {
            // Consumes the literal without recording this node and its range, which the library
            // adds to the context builder.
            reader.setCursor(start + literal.length());
            return;
        }
        throw CommandSyntaxException.at(reader, "Expected literal " + literal);
    }
}
