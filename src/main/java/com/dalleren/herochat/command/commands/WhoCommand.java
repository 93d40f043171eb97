/*
 * Lists the online members of a channel. It skips members without an online player and, for player
 * senders, members they cannot see. It shows each remaining member's profile name, sorted without
 * regard to case, in one message.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The online members of a channel (the active one by default), leaving out players hidden from the sender. */
public final class WhoCommand extends BasicCommand {

    public WhoCommand() {
        super("Who");
        setDescription("List the members of a channel.");
        setUsage("/ch who [channel]");
        setArgumentRange(0, 1);
        setIdentifiers("ch who", "herochat who");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        // With no argument, null is passed, and channelOrActive falls back to the sender's active
        // channel.
        Channel channel = CommandSupport.channelOrActive(sender, args.length > 0 ? args[0] : null);
        if (channel == null) return true;
        List<String> names = new ArrayList<>();
        for (Chatter member : channel.getMembers()) {
            Player player = member.getPlayer();
            // The visibility test applies only when the sender is a player, so the console sees
            // every online member.
            if (player == null || !player.isOnline() || sender instanceof Player viewer && !viewer.canSee(player)) continue;
            names.add(Messaging.profileName(player));
        }
        // Sorting happens after names are resolved, so the order follows the names shown, not the
        // account names.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        // An empty result still sends the message, with an empty players value.
        Messaging.tell(sender, "who_list", "channel", channel.getName(), "players", String.join(", ", names));
        return true;
    }
}
