/*
 * Adds the sending player to a named channel once canJoin accepts the optional password, and
 * leaves the active channel as it is.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;

/** Joins a channel without changing the active one. */
public final class JoinCommand extends BasicCommand {

    public JoinCommand() {
        super("Join");
        setDescription("Join a channel.");
        setUsage("/ch join <channel> [password]");
        setArgumentRange(1, 2);
        setIdentifiers("join", "ch join", "herochat join");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Chatter chatter = CommandSupport.chatter(sender);
        Channel channel = chatter == null ? null : CommandSupport.channel(sender, args[0]);
        if (channel == null
                || CommandSupport.refused(sender, chatter.canJoin(channel, args.length > 1 ? args[1] : ""), channel, "join_already")) {
            return true;
        }
        // When addChannel returns false, no join_done reply is sent.
        if (chatter.addChannel(channel, true, true)) Messaging.tell(sender, "join_done", "channel", channel.getName());
        return true;
    }
}
