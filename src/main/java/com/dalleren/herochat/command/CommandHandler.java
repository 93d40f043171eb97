/*
 * Keeps registered commands in order and turns typed input into a call: dispatch builds the word
 * list, find picks the longest matching identifier, then the permission and argument count are
 * checked before execute runs with the leftover words.
 */
package com.dalleren.herochat.command;

import com.dalleren.herochat.util.Messaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;

/**
 * Routes "label args..." to the command whose identifier matches the most leading words, case
 * insensitively; "/ch <channel>" falls back to "ch focus <channel>".
 */
public class CommandHandler {
    private final List<Command> commands = new ArrayList<>();

    public void addCommand(Command command) {
        commands.add(command);
    }

    public List<Command> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    public boolean dispatch(CommandSender sender, String label, String[] args) {
        // The label is the first word, since identifiers such as ch ban include it.
        String[] words = Stream.concat(Stream.of(label), Arrays.stream(args)).toArray(String[]::new);
        Match match = find(words);
        // A bare "/ch" identifier must not swallow "/ch <channel>", which focuses the channel.
        if ((match == null || match.words == 1) && args.length > 0
                && (label.equalsIgnoreCase("ch") || label.equalsIgnoreCase("herochat"))) {
            // Example: /ch global becomes ch focus global; if some command has a ch focus
            // identifier, it matches two words and gets global as its argument, otherwise the
            // original match stands.
            String[] focus = Stream.concat(Stream.of("ch", "focus"), Arrays.stream(args)).toArray(String[]::new);
            Match focused = find(focus);
            if (focused != null) {
                match = focused;
                words = focus;
            }
        }
        // Unknown input returns false; the permission and usage failures below return true after
        // their message.
        if (match == null) {
            Messaging.tell(sender, "command_unknown");
            return false;
        }
        Command command = match.command;
        if (!command.getPermission().isEmpty() && !sender.hasPermission(command.getPermission())) {
            Messaging.tell(sender, "command_noPermission");
            return true;
        }
        // Example: /ch ban Steve gives the words ch, ban, Steve, and a two-word match leaves
        // Steve.
        String[] remaining = Arrays.copyOfRange(words, match.words, words.length);
        if (remaining.length < command.getMinArguments() || remaining.length > command.getMaxArguments()) {
            Messaging.tell(sender, "command_usage", "usage", command.getUsage());
            return true;
        }
        return command.execute(sender, match.identifier, remaining);
    }

    /** The command holding this identifier, compared case-insensitively, else null. */
    public Command getCmdFromIdent(String identifier, CommandSender sender) {
        for (Command command : commands) {
            // The first registered command with the identifier wins.
            if (Arrays.stream(command.getIdentifiers()).anyMatch(identifier::equalsIgnoreCase)) return command;
        }
        return null;
    }

    private Match find(String[] words) {
        Match best = null;
        for (Command command : commands) {
            for (String identifier : command.getIdentifiers()) {
                String[] parts = identifier.trim().split("\\s+");
                // Skips identifiers longer than the input or no longer than the best so far, so
                // among equal lengths the earliest registered one wins.
                if (parts.length > words.length || (best != null && parts.length <= best.words)) continue;
                boolean matches = true;
                for (int i = 0; i < parts.length && matches; i++) {
                    matches = parts[i].equalsIgnoreCase(words[i]);
                }
                if (matches) best = new Match(command, identifier, parts.length);
            }
        }
        return best;
    }

    private record Match(Command command, String identifier, int words) {
    }
}
