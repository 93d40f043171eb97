/*
 * PlaceholderAPI expansion that answers requests under a caller-chosen identifier. It returns a
 * player's account-link state, Discord tag or Discord id, read from Herochat's account link
 * manager. Author and version come from the plugin description.
 */
package com.dalleren.herochat.placeholder;

import com.dalleren.herochat.Herochat;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HerochatPlaceholderExpansion extends PlaceholderExpansion {

    private final Herochat plugin;
    private final String identifier;

    public HerochatPlaceholderExpansion(Herochat plugin, String identifier) {
        this.plugin = plugin;
        this.identifier = identifier;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @NotNull
    @Override
    public String getAuthor() {
        return String.join(", ", this.plugin.getDescription().getAuthors());
    }

    @NotNull
    @Override
    public String getVersion() {
        return this.plugin.getDescription().getVersion();
    }

    /**
     * True keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Nullable
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Null signals no value, both here and for unrecognized parameters below.
        if (player == null) {
            return null;
        }
        final UUID uuid = player.getUniqueId();
        final boolean linked = Herochat.getAccountLinkManager().isLinked(uuid);
        // Parameters match case-insensitively and each key has a short alias, so "LINKED" and
        // "discord_linked" both give "true" or "false". Unlinked players get "None" for tag and id
        // without a lookup.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "discord_linked", "linked" -> String.valueOf(linked);
            case "discord_tag", "tag" -> linked ? Herochat.getAccountLinkManager().getDiscordTag(uuid) : "None";
            case "discord_id", "id" -> linked ? Herochat.getAccountLinkManager().getDiscordId(uuid) : "None";
            default -> null;
        };
    }
}
