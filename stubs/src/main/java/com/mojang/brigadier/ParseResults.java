// Stand-in for Mojang's Brigadier: the outcome of parsing one input against the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;

/**
 * Holds no parse exceptions, unlike Brigadier's, which exposes them through getExceptions().
 */
public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader) {
        this.context = context;
        this.reader = reader;
    }

    public CommandContextBuilder<S> getContext() { return context; }

    /** Positioned where parsing stopped; canRead() is true when input was left over. */
    public StringReader getReader() { return reader; }
}
