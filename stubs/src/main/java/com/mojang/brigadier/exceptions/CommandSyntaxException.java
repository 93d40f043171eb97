// Stand-in for Mojang's Brigadier: the checked error of parsing or running a command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, without the position and input context. */
    public String getRawMessage() { return super.getMessage(); }

    /** E.g. "Unknown or incomplete command at position 3: ch <--[HERE]". */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? getRawMessage() : getRawMessage() + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters of input before the cursor, followed by "<--[HERE]"; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        return (end > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, end - CONTEXT_AMOUNT), end) + "<--[HERE]";
    }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
