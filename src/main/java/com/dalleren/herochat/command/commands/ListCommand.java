/*
 * Prints each channel for which the sender holds the JOIN permission. Channels the sender's
 * chatter already belongs to use list_joined, and the rest use list_entry.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The channels the sender may join, those already joined marked. */
public final class ListCommand extends BasicCommand {

    public ListCommand() {
        super("List");
        setDescription("List the channels you may join.");
        setUsage("/ch list");
        setArgumentRange(0, 0);
        setIdentifiers("ch list", "herochat list");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        // The console, or a player whose chatter is not loaded, gets a null chatter here, so every
        // line uses list_entry; unlike CommandSupport.chatter(), nothing is told to the sender.
        Chatter chatter = sender instanceof Player player ? Herochat.getChatterManager().getChatter(player) : null;
        Messaging.tell(sender, "list_header");
        for (Channel channel : Herochat.getChannelManager().getChannels()) {
            if (!Herochat.hasChannelPermission(sender, channel, Chatter.Permission.JOIN)) continue;
            // A channel with no nick shows its name in the nick slot, through requireNonNullElse.
            Messaging.tell(sender, chatter != null && chatter.hasChannel(channel) ? "list_joined" : "list_entry",
                    "color", channel.getColor().toString(), "nick", Objects.requireNonNullElse(channel.getNick(), channel.getName()),
                    "channel", channel.getName());
        }
        return true;
    }
}
