package com.mojang.brigadier.builder;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

/** Stands in for Brigadier's LiteralArgumentBuilder: a fixed word of a command. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Object parse(String word) throws CommandSyntaxException {
        if (!literal.equals(word)) throw new CommandSyntaxException("Expected " + literal);
        return word;
    }

    @Override
    public List<String> listSuggestions(CommandContext<S> context, String remaining) {
        // The prefix check is case-sensitive, where Brigadier's literal node compares lower-cased
        // text, so typing UP would still offer a lower-case literal.
        return literal.startsWith(remaining) ? List.of(literal) : List.of();
    }
}
