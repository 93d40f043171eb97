/*
 * Toggles mutes in two forms chosen by argument count. One argument needs herochat.mod and flips
 * the player's global mute on their chatter, confirming only when the state reads back as
 * requested. Two arguments name a channel, require canMute from a player sender, and flip the mute
 * in that channel. The sender and target are both told.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * "<player>" toggles a player's mute everywhere (herochat.mod); "<channel> <player>" toggles it in
 * one channel, for whoever may mute there.
 */
public final class MuteCommand extends BasicCommand {

    public MuteCommand() {
        super("Mute");
        setDescription("Mute or unmute a player everywhere or in one channel.");
        setUsage("/ch mute [channel] <player>");
        setArgumentRange(1, 2);
        setIdentifiers("ch mute", "herochat mute");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        if (args.length == 1) {
            if (!sender.hasPermission("herochat.mod")) {
                Messaging.tell(sender, "command_noPermission");
                return true;
            }
            Player target = CommandSupport.player(sender, args[0]);
            if (target == null) return true;
            Chatter other = Herochat.getChatterManager().getChatter(target);
            // A visible player whose chatter is not loaded is reported as not found, since the
            // global mute is held on the chatter.
            if (other == null) {
                Messaging.tell(sender, "command_noPlayer", "player", args[0]);
                return true;
            }
            boolean mute = !other.isMuted();
            other.setMuted(mute, true);
            // The state is read back after setMuted; if the change did not take, no message is
            // sent.
            if (other.isMuted() == mute) CommandSupport.tellBoth(sender, target, mute ? "mute_on" : "mute_off", "player", target.getName());
            return true;
        }
        Channel channel = CommandSupport.channel(sender, args[0]);
        if (channel == null || CommandSupport.denied(sender, channel, chatter -> chatter.canMute(channel))) return true;
        Player target = CommandSupport.player(sender, args[1]);
        if (target == null) return true;
        // Channel mutes are keyed by UUID and are not read back, so the reply always follows the
        // toggle.
        boolean mute = !channel.isMuted(target.getUniqueId());
        channel.setMuted(target.getUniqueId(), mute);
        CommandSupport.tellBoth(sender, target, mute ? "mute_channelOn" : "mute_channelOff",
                "player", target.getName(), "channel", channel.getName());
        return true;
    }
}
