package com.dalleren.herochat.util;

import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.MessageNotFoundException;
import com.dalleren.herochat.identity.IdentityService;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Text helpers shared by commands, the chat pipeline and the network bridge. */
public final class Messaging {
    /**
     * Static helpers only; never instantiated.
     */
    private Messaging() {
    }

    /** Sends the message text for the key with each {name}, value pair replaced. */
    public static void tell(CommandSender sender, String key, String... replacements) {
        try {
            String text = Herochat.getMessage(key);
            // Pairs are read two at a time, and a trailing name without a value is ignored. For
            // example, ("channel", "Trade") turns {channel} into Trade.
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                text = text.replace("{" + replacements[i] + "}", replacements[i + 1]);
            }
            // Colour codes are translated after substitution, so & codes inside replacement values
            // take effect too.
            send(sender, text);
        } catch (MessageNotFoundException e) {
            // A missing key is logged and the sender receives nothing.
            Herochat.severe(e.getMessage());
        }
    }

    /** Translates & colour codes, then sends the text. */
    public static void send(CommandSender sender, String message) {
        sender.sendMessage(formatLegacyColors(message));
    }

    /** The player's active identity name, else the account name. */
    public static String profileName(Player player) {
        IdentityService identities = Herochat.getIdentityService();
        // Falls back to the account name when there is no identity service or no display name.
        return identities == null ? player.getName() : identities.displayName(player).orElse(player.getName());
    }

    /** Replaces PlaceholderAPI tags; the text is returned unchanged without PlaceholderAPI. */
    public static String formatPAPITags(Player player, String text) {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") ? PlaceholderAPI.setPlaceholders(player, text) : text;
    }

    public static String formatLegacyColors(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
