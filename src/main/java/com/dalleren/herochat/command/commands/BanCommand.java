/*
 * Resolves the channel and the target player, checks canBan for the sender, then flips the ban and
 * removes a banned member from the channel.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Toggles a channel ban (the sender's active channel by default); banning also removes the player. */
public final class BanCommand extends BasicCommand {

    public BanCommand() {
        super("Ban");
        setDescription("Ban or unban a player from a channel.");
        setUsage("/ch ban [channel] <player>");
        setArgumentRange(1, 2);
        setIdentifiers("ch ban", "herochat ban");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        // With two arguments the first names the channel; the target is always the last argument.
        Channel channel = CommandSupport.channelOrActive(sender, args.length > 1 ? args[0] : null);
        if (channel == null || CommandSupport.denied(sender, channel, chatter -> chatter.canBan(channel))) return true;
        Player target = CommandSupport.player(sender, args[args.length - 1]);
        if (target == null) return true;
        // The new state is the opposite of the current one, so the same command also unbans.
        boolean ban = !channel.isBanned(target.getUniqueId());
        channel.setBanned(target.getUniqueId(), ban);
        Chatter other = Herochat.getChatterManager().getChatter(target);
        // Only a player with a chatter who holds the channel is removed, announced and flagged for
        // saving; unbanning rejoins nobody.
        if (ban && other != null && other.hasChannel(channel)) other.removeChannel(channel, true, true);
        CommandSupport.tellBoth(sender, target, ban ? "ban_on" : "ban_off", "player", target.getName(), "channel", channel.getName());
        return true;
    }
}
