package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.command.BasicCommand;

import org.bukkit.command.CommandSender;

/** Makes a channel the active one, joining it first when needed; "/ch <channel>" arrives here too. */
public final class FocusCommand extends BasicCommand {

    public FocusCommand() {
        super("Focus");
        setDescription("Join a channel if needed and chat in it.");
        setUsage("/ch focus <channel> [password]");
        setArgumentRange(1, 2);
        setIdentifiers("ch focus", "herochat focus");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Chatter chatter = CommandSupport.chatter(sender);
        // Skipped without a chatter, so the sender is not told twice.
        Channel channel = chatter == null ? null : CommandSupport.channel(sender, args[0]);
        if (channel == null) return true;
        if (!chatter.hasChannel(channel)) {
            // A missing password is passed as an empty string; an INVALID join is reported as
            // already joined.
            if (CommandSupport.refused(sender, chatter.canJoin(channel, args.length > 1 ? args[1] : ""), channel, "join_already")) {
                return true;
            }
            // False when the storage cannot take the change now; the chatter has said so.
            if (!chatter.addChannel(channel, true, true)) return true;
        }
        // Focus is checked after joining, so a refusal here leaves the chatter in the channel but
        // unfocused.
        if (!CommandSupport.refused(sender, chatter.canFocus(channel), channel, "command_notMember")) {
            chatter.setActiveChannel(channel, true, true);
        }
        return true;
    }
}
