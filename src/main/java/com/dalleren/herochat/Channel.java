package com.dalleren.herochat;

import com.caltevik.herochat.api.ChannelStorage;

import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;

/**
 * A chat channel: its settings, its members and the moderation lists kept with it.
 */
public interface Channel {

    String getName();

    String getNick();

    void setNick(String nick);

    /** The line format; tokens are replaced by the message handler. */
    String getFormat();

    void setFormat(String format);

    /** Empty when the channel has no password. */
    String getPassword();

    /**
     * An empty string removes the password, as getPassword reads it.
     */
    void setPassword(String password);

    /** Hearing range in blocks; 0 means unlimited. */
    int getDistance();

    /**
     * 0 lifts the range limit.
     */
    void setDistance(int distance);

    ChatColor getColor();

    void setColor(ChatColor color);

    boolean isShortcutAllowed();

    void setShortcutAllowed(boolean shortcutAllowed);

    boolean isVerbose();

    void setVerbose(boolean verbose);

    boolean isCrossWorld();

    void setCrossWorld(boolean crossWorld);

    double getChatCost();

    void setChatCost(double chatCost);

    boolean isCrossServer();

    void setCrossServer(boolean crossServer);

    /** The whole channel muted: only moderators may speak. */
    boolean isMuted();

    /**
     * Mutes the channel as a whole; setMuted(UUID, boolean) mutes one member.
     */
    void setMuted(boolean muted);

    Set<UUID> getModerators();

    boolean isModerator(UUID uuid);

    void setModerator(UUID uuid, boolean moderator);

    Set<UUID> getMutes();

    boolean isMuted(UUID uuid);

    /**
     * One member only; the channel-wide mute is setMuted(boolean).
     */
    void setMuted(UUID uuid, boolean muted);

    Set<UUID> getBans();

    boolean isBanned(UUID uuid);

    void setBanned(UUID uuid, boolean banned);

    Set<Chatter> getMembers();

    /** Adds the member on the channel's side only; Chatter.addChannel joins both sides. */
    boolean addMember(Chatter chatter, boolean announce);

    boolean removeMember(Chatter chatter, boolean announce);

    /** Sends the text as it is to every online member. */
    void sendRawMessage(String message);

    /**
     * ChannelManager attaches its own storage on load and on add.
     */
    void attachStorage(ChannelStorage storage);
}
