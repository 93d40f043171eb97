/*
 * Carries the hover details for a chat sender: account, profile name, nation, element, rank,
 * server and channel. Local instances are built from an online player and placeholder tokens, and
 * remote ones from a network identity plus a payload map. On the sending side, addTo fills that
 * payload under the three hover keys. The compact constructor normalizes every text field, so
 * readers never get null, blank or colored text.
 */
package com.dalleren.herochat;

import com.dalleren.herochat.util.Messaging;
import com.caltevik.herochat.network.NetworkIdentity;
import com.caltevik.herochat.network.NetworkIdentityScope;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public record ChatHoverData(
        String account,
        String profile,
        String nation,
        String element,
        String rank,
        String server,
        String channel,
        boolean profileScoped) {

    static final String NATION = "hoverNation";
    static final String ELEMENT = "hoverElement";
    static final String RANK = "hoverRank";

    public ChatHoverData {
        account = clean(account, "Unknown");
        // Profile falls back to the account after the account has already been cleaned, so both
        // become "Unknown" when both are null; this order must be kept.
        profile = clean(profile, account);
        nation = clean(nation, "None");
        element = clean(element, "None");
        rank = clean(rank, "None");
        server = clean(server, "Unknown");
        channel = clean(channel, "Unknown");
    }

    public static ChatHoverData local(Player player, Channel channel) {
        var identity = Herochat.getMentionService().directory().get(player.getUniqueId());
        // Outside PROFILE scope the profile is just the player name; inside it, the directory's
        // display name is used, or Messaging.profileName when the directory has no entry.
        boolean profileScoped = Herochat.getConfigManager().getIdentityScope() == NetworkIdentityScope.PROFILE;
        String profile = profileScoped
                ? (identity == null ? Messaging.profileName(player) : identity.displayName())
                : player.getName();

        return new ChatHoverData(
                player.getName(),
                profile,
                placeholder(player, "%avatar_nation%", "None"),
                placeholder(player, "%avatar_active_element%", "None"),
                placeholder(player, "%avatar_nation_rank%", "None"),
                Herochat.getConfigManager().getNetworkServerId(),
                channel.getName(),
                profileScoped);
    }

    /**
     * A key missing from the payload gives null, which the constructor turns into "None".
     */
    public static ChatHoverData remote(NetworkIdentity identity, Channel channel, Map<String, String> payload) {
        return new ChatHoverData(
                identity.accountName(),
                identity.displayName(),
                payload.get(NATION),
                payload.get(ELEMENT),
                payload.get(RANK),
                identity.serverId(),
                channel.getName(),
                identity.scope() == NetworkIdentityScope.PROFILE);
    }

    /**
     * Only these three keys travel in the payload, since remote reads the other fields from the
     * identity and channel.
     */
    public void addTo(Map<String, String> payload) {
        payload.put(NATION, nation);
        payload.put(ELEMENT, element);
        payload.put(RANK, rank);
    }

    // An unresolved placeholder comes back unchanged, so it is treated as missing.
    private static String placeholder(Player player, String token, String fallback) {
        String value = Messaging.formatPAPITags(player, token);
        if (value == null || value.isBlank() || value.equals(token)) {
            return fallback;
        }
        // A value that is empty once colors are stripped still falls back.
        return clean(value, fallback);
    }

    private static String clean(String value, String fallback) {
        // For example, "  Fire " becomes "Fire", and null or whitespace-only input returns the
        // fallback.
        String plain = value == null ? "" : ChatColor.stripColor(value).trim();
        return plain.isEmpty() ? fallback : plain;
    }
}
