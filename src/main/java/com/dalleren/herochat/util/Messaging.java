package com.dalleren.herochat.util;

import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.identity.IdentityService;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Text helpers shared by commands, the chat pipeline and the network bridge. */
public final class Messaging {
    private Messaging() {
    }

    /** Translates & colour codes, then sends the text. */
    public static void send(CommandSender sender, String message) {
        sender.sendMessage(formatLegacyColors(message));
    }

    /** The player's active identity name, else the account name. */
    public static String profileName(Player player) {
        IdentityService identities = Herochat.getIdentityService();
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
