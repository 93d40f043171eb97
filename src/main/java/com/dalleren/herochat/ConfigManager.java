/*
 * Wraps a Bukkit FileConfiguration and reads each setting on every call, so values follow the
 * configuration object this instance holds. Most getters supply a fallback in code for a missing
 * key. The settings cover cross-server chat, the storage type and MySQL pool, the write retry
 * queue, the network transport and presence messages, Discord presence templates, mentions, name
 * hovers and account linking.
 */
package com.dalleren.herochat;

import com.caltevik.herochat.network.DiscordPresenceTemplates;
import com.caltevik.herochat.network.NetworkIdentityScope;
import com.dalleren.herochat.persist.MySqlSettings;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

/** Reads the settings of the config.yml it was given; a reload takes a new instance. */
public final class ConfigManager {
    private final FileConfiguration config;
    /**
     * Built once per instance; its templates are the fallbacks for the network.discord formats
     * when their keys are absent.
     */
    private final DiscordPresenceTemplates discordDefaults = DiscordPresenceTemplates.defaults();

    public ConfigManager(FileConfiguration config) {
        this.config = config;
    }

    public boolean isDebug() {
        return config.getBoolean("debug", false);
    }

    public boolean isCrossServer() {
        return config.getBoolean("use-cross-server", false);
    }

    /**
     * An absent servers key gives an empty list, as getStringList returns for missing paths.
     */
    public List<String> getCrossServerServers() {
        return config.getStringList("servers");
    }

    public String getDefaultChannel() {
        return config.getString("default-channel", "Global");
    }

    public String getConversationFormat() {
        return config.getString("conversation-format", "&d{convoaddress} {convopartner}&d: {msg}");
    }

    public NetworkIdentityScope getIdentityScope() {
        // The value is upper-cased before valueOf, so the default "account" matches the constant
        // ACCOUNT. A value naming no constant makes valueOf throw IllegalArgumentException.
        return NetworkIdentityScope.valueOf(config.getString("identity.scope", "account").toUpperCase(Locale.ROOT));
    }

    public boolean isMySqlStorage() {
        // Any value other than mysql, compared ignoring case, returns false, so "MySQL" also
        // counts.
        return "mysql".equalsIgnoreCase(config.getString("storage.type", "yaml"));
    }

    public MySqlSettings getMySqlSettings() {
        // Builds a new MySqlSettings on each call from the storage.mysql section. A missing key
        // takes the default written beside it, for example port 3306 and a pool of 10 with 2 idle.
        return new MySqlSettings(
                config.getString("storage.mysql.host", "127.0.0.1"),
                config.getInt("storage.mysql.port", 3306),
                config.getString("storage.mysql.database", "herochat"),
                config.getString("storage.mysql.username", "herochat"),
                config.getString("storage.mysql.password", ""),
                config.getString("storage.mysql.ssl-mode", "DISABLED"),
                config.getInt("storage.mysql.maximum-pool-size", 10),
                config.getInt("storage.mysql.minimum-idle", 2),
                Duration.ofMillis(config.getLong("storage.mysql.connection-timeout-ms", 5000)));
    }

    public int getRetryCapacity() {
        return config.getInt("storage.retry.capacity", 1000);
    }

    public Duration getRetryWindow() {
        // Read as seconds and wrapped in a Duration, so the default 300 is five minutes.
        return Duration.ofSeconds(config.getLong("storage.retry.window-seconds", 300));
    }

    public boolean isVelocityTransport() {
        // An absent key counts as velocity; any other value, compared ignoring case, returns
        // false.
        return "velocity".equalsIgnoreCase(config.getString("network.transport", "velocity"));
    }

    public boolean isLegacyNetworkEnabled() {
        return config.getBoolean("network.legacy-enabled", false);
    }

    public String getNetworkBridgeId() {
        return config.getString("network.bridge-id", "herochat");
    }

    public String getNetworkServerId() {
        return config.getString("network.server-id", "server");
    }

    public boolean isSuppressLocalPresenceMessages() {
        return config.getBoolean("network.suppress-local-presence-messages", false);
    }

    public boolean isNetworkPresenceEnabled() {
        return config.getBoolean("network.presence.enabled", true);
    }

    public boolean isServerOnlyPresence() {
        return config.getBoolean("network.presence.server-only", false);
    }

    public String getNetworkJoinFormat() {
        // These presence formats have no fallback in code, so an absent key yields null here.
        return config.getString("network.presence.join-format");
    }

    public String getNetworkQuitFormat() {
        return config.getString("network.presence.quit-format");
    }

    public String getNetworkTransferFormat() {
        return config.getString("network.presence.transfer-format");
    }

    public String getProfileIdentityFormat() {
        return config.getString("network.presence.profile-identity-format");
    }

    public String getAccountIdentityFormat() {
        return config.getString("network.presence.account-identity-format");
    }

    public String getPresenceHoverFormat() {
        return config.getString("network.presence.hover-format");
    }

    public String getDiscordJoinFormat() {
        // When the key is absent the built-in Discord template is used, while a key present with
        // an empty string keeps the empty string.
        return config.getString("network.discord.join-format", discordDefaults.joinFormat());
    }

    public String getDiscordQuitFormat() {
        return config.getString("network.discord.quit-format", discordDefaults.quitFormat());
    }

    public String getDiscordTransferFormat() {
        return config.getString("network.discord.transfer-format", discordDefaults.transferFormat());
    }

    public String getDiscordProfileIdentityFormat() {
        return config.getString("network.discord.profile-identity-format", discordDefaults.profileIdentityFormat());
    }

    public String getDiscordAccountIdentityFormat() {
        return config.getString("network.discord.account-identity-format", discordDefaults.accountIdentityFormat());
    }

    public boolean isMentionsEnabled() {
        return config.getBoolean("mentions.enabled", true);
    }

    public boolean isMentionAutocomplete() {
        return config.getBoolean("mentions.autocomplete", true);
    }

    public int getMaximumMentionNotifications() {
        return config.getInt("mentions.maximum-notifications", 5);
    }

    public String getMentionHighlightFormat() {
        // The default is a MiniMessage string, unlike the &-coded defaults of the chat formats
        // above.
        return config.getString("mentions.highlight-format", "<yellow>@<profile></yellow>");
    }

    public String getMentionSound() {
        return config.getString("mentions.sound", "entity.experience_orb.pickup");
    }

    public float getMentionSoundVolume() {
        // Read as a double and narrowed to float; the default 1.0 is exact either way.
        return (float) config.getDouble("mentions.volume", 1.0);
    }

    public float getMentionSoundPitch() {
        return (float) config.getDouble("mentions.pitch", 1.0);
    }

    public boolean isChatNameHoverEnabled() {
        return config.getBoolean("chat-name-hover.enabled", true);
    }

    public String getProfileChatNameHoverFormat() {
        // Like the presence formats, these two hover formats return null when their keys are
        // absent.
        return config.getString("chat-name-hover.profile-format");
    }

    public String getAccountChatNameHoverFormat() {
        return config.getString("chat-name-hover.account-format");
    }

    public boolean isAccountLinkingReminderEnabled() {
        return config.getBoolean("account-linking.reminder.enabled", false);
    }

    public int getAccountLinkingReminderDelayTicks() {
        // Counted in server ticks; at 20 ticks a second the default 100 is five seconds.
        return config.getInt("account-linking.reminder.delay-ticks", 100);
    }

    public String getAccountLinkingReminderFormat() {
        // Unlike the presence formats, an absent key gives an empty string rather than null.
        return config.getString("account-linking.reminder.format", "");
    }

    public List<String> getAccountLinkingRewardCommands() {
        // An empty list when the key is absent.
        return config.getStringList("account-linking.reward-commands");
    }

    public boolean isAccountLinkingBroadcastEnabled() {
        return config.getBoolean("account-linking.broadcast.enabled", false);
    }

    public String getAccountLinkingBroadcastFormat() {
        return config.getString("account-linking.broadcast.format", "");
    }
}
