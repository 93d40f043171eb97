/*
 * Removes another player from a channel, after canKick allows it for a player sender; the console
 * skips that check. The sender is told, and so is the target when that is a different player.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Removes a player from a channel (the sender's active one by default); they may join again. */
public final class KickCommand extends BasicCommand {

    public KickCommand() {
        super("Kick");
        setDescription("Kick a player from a channel.");
        setUsage("/ch kick [channel] <player>");
        setArgumentRange(1, 2);
        setIdentifiers("ch kick", "herochat kick");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        // With two arguments the first names the channel; with one, that argument is the player
        // and the active channel is used.
        Channel channel = CommandSupport.channelOrActive(sender, args.length > 1 ? args[0] : null);
        if (channel == null || CommandSupport.denied(sender, channel, chatter -> chatter.canKick(channel))) return true;
        // The player is always the last argument: args[1] for "/ch kick g Bob", args[0] for "/ch
        // kick Bob".
        Player target = CommandSupport.player(sender, args[args.length - 1]);
        if (target == null) return true;
        Chatter other = Herochat.getChatterManager().getChatter(target);
        // A target whose chatter is not loaded is treated as not a member.
        if (other == null || !other.hasChannel(channel)) {
            Messaging.tell(sender, "kick_notMember", "player", target.getName(), "channel", channel.getName());
            return true;
        }
        other.removeChannel(channel, true, true);
        CommandSupport.tellBoth(sender, target, "kick_done", "player", target.getName(), "channel", channel.getName());
        return true;
    }
}
