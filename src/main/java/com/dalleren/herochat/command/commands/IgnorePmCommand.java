/*
 * Flips the sending player's setting for ignoring all private messages, then reads it back and
 * confirms only if the new value held.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;

/** Toggles ignoring every private message. */
public final class IgnorePmCommand extends BasicCommand {

    public IgnorePmCommand() {
        super("Ignore PMs");
        setDescription("Ignore or receive all private messages.");
        setUsage("/ignorepm");
        setArgumentRange(0, 0);
        setIdentifiers("ignorepm", "ch ignorepm", "herochat ignorepm");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Chatter chatter = CommandSupport.chatter(sender);
        if (chatter == null) return true;
        // The new value is the opposite of the current one, so running the command twice restores
        // the original setting.
        boolean ignore = !chatter.isIgnoringPms();
        chatter.setIgnoringPms(ignore, true);
        // Read back: a storage that cannot take the change leaves the state as it was.
        if (chatter.isIgnoringPms() == ignore) Messaging.tell(sender, ignore ? "ignorepm_on" : "ignorepm_off");
        return true;
    }
}
