/*
 * Declares what the plugin asks of a chat participant: channel memberships and focus, per-channel
 * permission checks answered with a Result, ignores, muting, AFK state and the private-message
 * reply source. Many methods that change state take a flagUpdate flag, and the channel membership
 * and focus changes also take an announce flag.
 */
package com.dalleren.herochat;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * A participant in channels: an online player, or a remote sender standing in a reply chain.
 */
public interface Chatter {

    String getName();

    UUID getUniqueId();

    Player getPlayer();

    /**
     * ChatterManager counts a session channel as joined only when this returns true, and it
     * chooses the active channel from those.
     */
    boolean addChannel(Channel channel, boolean announce, boolean flagUpdate);

    void attachStorage(ChatterStorage storage);

    Result canBan(Channel channel);

    Result canColorMessages(Channel channel, ChatColor color);

    Result canEmote(Channel channel);

    Result canFocus(Channel channel);

    Result canJoin(Channel channel, String password);

    Result canKick(Channel channel);

    Result canLeave(Channel channel);

    Result canModify(String setting, Channel channel);

    Result canMute(Channel channel);

    Result canRemove(Channel channel);

    Result canSpeak(Channel channel);

    Result canViewInfo(Channel channel);

    Result canIgnore(Chatter other);

    /**
     * May be null, since ChatterManager sets a null active channel when no session channel can be
     * selected.
     */
    Channel getActiveChannel();

    String getAFKMessage();

    Set<Channel> getChannels();

    Set<UUID> getIgnores();

    Channel getLastActiveChannel();

    Channel getLastFocusableChannel();

    Chatter getLastPrivateMessageSource();

    ChatterStorage getStorage();

    boolean hasChannel(Channel channel);

    boolean isAFK();

    boolean isIgnoring(Chatter other);

    boolean isIgnoring(UUID id);

    boolean isInRange(Chatter other, int distance);

    boolean isMuted();

    boolean removeChannel(Channel channel, boolean announce, boolean flagUpdate);

    void setActiveChannel(Channel channel, boolean announce, boolean flagUpdate);

    void setAFK(boolean afk);

    void setAFKMessage(String message);

    void setIgnore(UUID id, boolean ignore, boolean flagUpdate);

    void setLastPrivateMessageSource(Chatter chatter);

    void setMuted(boolean muted, boolean flagUpdate);

    void setIgnoringPms(boolean ignoring, boolean flagUpdate);

    void setMentionSoundsEnabled(boolean enabled, boolean flagUpdate);

    /**
     * ChatterManager asks these three for every channel when it activates a chatter and passes the
     * resulting name sets to SessionChannelPolicy to decide the session's memberships.
     */
    boolean shouldAutoJoin(Channel channel);

    boolean shouldForceJoin(Channel channel);

    boolean shouldForceLeave(Channel channel);

    void refocus();

    boolean isIgnoringPms();

    boolean isMentionSoundsEnabled();

    /**
     * ChatterManager calls this when dropping a chatter, right after handing it to
     * storage.removeChatter.
     */
    void disconnect();

    /** The answer of a can... check. */
    enum Result {
        /**
         * Every value but ALLOWED stops the action, each naming the reason.
         */
        ALLOWED,
        INVALID,
        NO_PERMISSION,
        BANNED,
        MUTED,
        BAD_PASSWORD,
        /** The change is allowed but storage cannot take it now. */
        UNAVAILABLE
    }

    /** Channel permissions; each is the node herochat.&lt;node&gt;.&lt;channel&gt;. */
    enum Permission {
        JOIN,
        LEAVE,
        SPEAK,
        FOCUS,
        AUTOJOIN,
        FORCE_JOIN,
        FORCE_LEAVE,
        EMOTE,
        COLOR,
        INFO,
        REMOVE,
        MUTE,
        KICK,
        BAN,
        MODIFY;

        public String node() {
            // Locale.ROOT keeps the lower-casing independent of the server's default locale;
            // FORCE_JOIN gives force.join and COLOR gives color.
            return name().toLowerCase(Locale.ROOT).replace('_', '.');
        }
    }
}
