// Stand-in for Mojang's Brigadier: one completion text replacing a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }

    /** The same suggestion over a wider range, its text padded with the command's own characters. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) return this;
        String text = command.substring(range.getStart(), this.range.getStart()) + this.text + command.substring(this.range.getEnd(), range.getEnd());
        return new Suggestion(range, text);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text); }

    @Override
    public int hashCode() { return Objects.hash(range, text); }
}
