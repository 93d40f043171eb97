/*
 * Lets a player turn mention sounds on or off and see their mention status. An on or off argument
 * updates the player's Chatter first. Every path that reaches the report then reads the setting
 * back from the Chatter. Only the no-argument or status form also shows the autocomplete setting,
 * the visible identity count and the player's own handle from MentionService.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.MentionService;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MentionsCommand extends BasicCommand {

    public MentionsCommand() {
        super("Mentions");
        setDescription("Enable or disable mention sounds.");
        setUsage("/ch mentions <on|off|status>");
        setArgumentRange(0, 1);
        setIdentifiers("mentions", "ch mentions", "herochat mentions");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] arguments) {
        // Console and other non-player senders get no reply at all.
        if (!(sender instanceof Player player)) {
            return true;
        }

        Chatter chatter = Herochat.getChatterManager().getChatter(player);
        if (chatter == null) {
            return true;
        }

        // The mode word is case-insensitive; status skips the update and goes straight to the
        // report.
        if (arguments.length == 1 && !arguments[0].equalsIgnoreCase("status")) {
            boolean enabled;
            if (arguments[0].equalsIgnoreCase("on")) {
                enabled = true;
            } else if (arguments[0].equalsIgnoreCase("off")) {
                enabled = false;
            } else {
                // An unknown word shows usage and ends before any report, so nothing is changed.
                Messaging.send(player, "Usage: /ch mentions <on|off|status>");
                return true;
            }
            chatter.setMentionSoundsEnabled(enabled, true);
        }

        Messaging.send(player, "Mention sounds are " + (chatter.isMentionSoundsEnabled() ? "enabled." : "disabled."));
        // For example, /ch mentions off prints one line, while /ch mentions or /ch mentions status
        // prints three.
        if (arguments.length == 0 || arguments[0].equalsIgnoreCase("status")) {
            MentionService mentions = Herochat.getMentionService();
            String ownHandle = mentions.ownHandle(player);
            Messaging.send(
                    player,
                    "Autocomplete is "
                            + (Herochat.getConfigManager().isMentionAutocomplete() ? "enabled" : "disabled")
                            + "; "
                            + mentions.visibleIdentityCount(player)
                            + " network identities are available."
            );
            // A blank handle, empty or whitespace only, is reported as not ready.
            Messaging.send(
                    player,
                    ownHandle.isBlank()
                            ? "Your network mention identity is not ready."
                            : "Your mention handle is " + ownHandle + "."
            );
        }
        return true;
    }

}
