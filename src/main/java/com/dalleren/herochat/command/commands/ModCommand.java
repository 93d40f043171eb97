/*
 * Toggles whether a player moderates a channel, either the named one or the sender's active one. A
 * player sender needs herochat.mod or must already moderate that channel, while the console is
 * never refused. Both sides are told the outcome.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Toggles a channel moderator (the sender's active channel by default); holders of herochat.mod
 * and the channel's moderators may, as the command tree's suggestions assume.
 */
public final class ModCommand extends BasicCommand {

    public ModCommand() {
        super("Mod");
        setDescription("Make a player a channel moderator, or not.");
        setUsage("/ch mod [channel] <player>");
        setArgumentRange(1, 2);
        setIdentifiers("ch mod", "herochat mod");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        // Two arguments mean channel then player; a single argument is the player alone.
        Channel channel = CommandSupport.channelOrActive(sender, args.length > 1 ? args[0] : null);
        if (channel == null) return true;
        if (sender instanceof Player player && !player.hasPermission("herochat.mod") && !channel.isModerator(player.getUniqueId())) {
            Messaging.tell(sender, "command_channelPermission", "channel", channel.getName());
            return true;
        }
        Player target = CommandSupport.player(sender, args[args.length - 1]);
        if (target == null) return true;
        // The toggle follows the current state: a moderator is removed and anyone else is added.
        // The state is not read back afterwards.
        boolean mod = !channel.isModerator(target.getUniqueId());
        channel.setModerator(target.getUniqueId(), mod);
        CommandSupport.tellBoth(sender, target, mod ? "mod_on" : "mod_off", "player", target.getName(), "channel", channel.getName());
        return true;
    }
}
