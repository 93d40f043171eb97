/*
 * Handles the channel removal subcommand. It resolves the named channel and checks the sender's
 * right to remove it. It refuses the default channel, then asks the channel manager to remove the
 * channel and reports its name.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;

/** Removes a channel: its members leave it and its file is deleted. */
public final class RemoveCommand extends BasicCommand {

    public RemoveCommand() {
        super("Remove");
        setDescription("Remove a channel.");
        setUsage("/ch remove <channel>");
        setArgumentRange(1, 1);
        setIdentifiers("ch remove", "herochat remove");
        setPermission("herochat.remove");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Channel channel = CommandSupport.channel(sender, args[0]);
        // A missing channel or a failed canRemove check ends the command here. The default-channel
        // check comes after, so a sender without the right gets the denial rather than the
        // default-channel message.
        if (channel == null || CommandSupport.denied(sender, channel, chatter -> chatter.canRemove(channel))) return true;
        // The channel returned by getDefaultChannel can never be removed through this command.
        if (channel.equals(Herochat.getChannelManager().getDefaultChannel())) {
            Messaging.tell(sender, "remove_default");
            return true;
        }
        Herochat.getChannelManager().removeChannel(channel);
        // The name is read from the channel object still held here, after the manager has removed
        // it.
        Messaging.tell(sender, "remove_done", "channel", channel.getName());
        return true;
    }
}
