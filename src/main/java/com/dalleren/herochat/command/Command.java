package com.dalleren.herochat.command;

import org.bukkit.command.CommandSender;

/** A command the CommandHandler dispatches by identifier ("ch join", "join", ...). */
public interface Command {

    String getName();

    String getDescription();

    String getUsage();

    /** Never null; "" lets everyone use the command. */
    String getPermission();

    /**
     * Each identifier may hold several space-separated words, e.g. "ch ban". The match is
     * case-insensitive and the longest one wins.
     */
    String[] getIdentifiers();

    /**
     * Inclusive bound on the arguments left after the identifier.
     */
    int getMinArguments();

    int getMaxArguments();

    /** Runs with the arguments left after the identifier's words. */
    boolean execute(CommandSender sender, String identifier, String[] args);
}
