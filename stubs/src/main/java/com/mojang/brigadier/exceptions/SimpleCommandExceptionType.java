// Stand-in for Brigadier's com.mojang.brigadier.exceptions.SimpleCommandExceptionType: factory for a fixed-message error.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    /**
     * The error carries no position; the library's createWithContext variant is absent here.
     */
    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }

    @Override
    public String toString() {
        return message.getString();
    }
}
