package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stands in for Brigadier's ArgumentType: turns one typed word into a value. */
public interface ArgumentType<T> {
    /**
     * Takes a whole word; Brigadier's parse reads from a StringReader.
     */
    T parse(String word) throws CommandSyntaxException;
}
