// Stand-in for Mojang's Brigadier: the checked error of parsing a command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** E.g. "Unknown or incomplete command at position 3: ch <--[HERE]": up to ten characters of input before the cursor. */
    @Override
    public String getMessage() {
        // A null input throws here, whereas Brigadier leaves the position text out.
        int end = Math.min(input.length(), cursor);
        return super.getMessage() + " at position " + cursor + ": " + (end > CONTEXT_AMOUNT ? "..." : "")
                + input.substring(Math.max(0, end - CONTEXT_AMOUNT), end) + "<--[HERE]";
    }
}
