/*
 * Takes the sending player out of a named channel once canLeave allows it.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;

/** Leaves a channel; the chatter refocuses when it was the active one. */
public final class LeaveCommand extends BasicCommand {

    public LeaveCommand() {
        super("Leave");
        setDescription("Leave a channel.");
        setUsage("/ch leave <channel>");
        setArgumentRange(1, 1);
        setIdentifiers("leave", "ch leave", "herochat leave");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Chatter chatter = CommandSupport.chatter(sender);
        Channel channel = chatter == null ? null : CommandSupport.channel(sender, args[0]);
        // An INVALID result from canLeave is shown as command_notMember.
        if (channel == null || CommandSupport.refused(sender, chatter.canLeave(channel), channel, "command_notMember")) {
            return true;
        }
        // When removeChannel returns false, no leave_done reply is sent.
        if (chatter.removeChannel(channel, true, true)) Messaging.tell(sender, "leave_done", "channel", channel.getName());
        return true;
    }
}
