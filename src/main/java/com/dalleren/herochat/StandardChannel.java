/*
 * Keeps one channel's settings, its moderator, mute and ban sets, and its current members in
 * memory. Every setter and each moderator, mute or ban change calls flag, which tells the attached
 * ChannelStorage to write the channel. Before attachStorage, changes stay in memory only. Adding
 * or removing a member never flags, and join or leave notices appear only while the channel is
 * verbose. The delivery helpers reach only members whose player is present and online.
 */
package com.dalleren.herochat;

import com.caltevik.herochat.api.ChannelStorage;
import com.dalleren.herochat.util.Messaging;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * A channel kept in memory; each persisted setting flags the channel on its storage once one is
 * attached. Members are read by the chat pipeline off the main thread, so the sets are concurrent.
 */
public class StandardChannel implements Channel {
    private final String name;
    private String nick;
    /**
     * MessageHandler swaps "{default}" for the standard format, so a new channel uses that format
     * until set otherwise.
     */
    private String format = "{default}";
    /**
     * Never null: setPassword turns null into the empty string.
     */
    private String password = "";
    private int distance;
    private ChatColor color = ChatColor.WHITE;
    private boolean shortcutAllowed;
    private boolean verbose = true;
    private boolean crossWorld = true;
    private double chatCost;
    private boolean crossServer;
    private boolean muted;
    private final Set<UUID> moderators = ConcurrentHashMap.newKeySet();
    private final Set<UUID> mutes = ConcurrentHashMap.newKeySet();
    private final Set<UUID> bans = ConcurrentHashMap.newKeySet();
    /**
     * Each add or remove copies the backing array, and iteration walks a snapshot, so members can
     * join or leave during a delivery loop.
     */
    private final Set<Chatter> members = new CopyOnWriteArraySet<>();
    /**
     * Null until attachStorage, so setters before then only change memory.
     */
    private ChannelStorage storage;

    public StandardChannel(String name, String nick) {
        this.name = name;
        this.nick = nick;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNick() {
        return nick;
    }

    @Override
    public void setNick(String nick) {
        this.nick = nick;
        // Every setter follows the same pattern: assign, then flag the channel for saving.
        flag();
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public void setFormat(String format) {
        this.format = format;
        flag();
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        // A null password is stored as the empty string, so getPassword never returns null.
        this.password = password == null ? "" : password;
        flag();
    }

    @Override
    public int getDistance() {
        return distance;
    }

    @Override
    public void setDistance(int distance) {
        this.distance = distance;
        flag();
    }

    @Override
    public ChatColor getColor() {
        return color;
    }

    @Override
    public void setColor(ChatColor color) {
        this.color = color;
        flag();
    }

    @Override
    public boolean isShortcutAllowed() {
        return shortcutAllowed;
    }

    @Override
    public void setShortcutAllowed(boolean shortcutAllowed) {
        this.shortcutAllowed = shortcutAllowed;
        flag();
    }

    @Override
    public boolean isVerbose() {
        return verbose;
    }

    @Override
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
        flag();
    }

    @Override
    public boolean isCrossWorld() {
        return crossWorld;
    }

    @Override
    public void setCrossWorld(boolean crossWorld) {
        this.crossWorld = crossWorld;
        flag();
    }

    @Override
    public double getChatCost() {
        return chatCost;
    }

    @Override
    public void setChatCost(double chatCost) {
        this.chatCost = chatCost;
        flag();
    }

    @Override
    public boolean isCrossServer() {
        return crossServer;
    }

    @Override
    public void setCrossServer(boolean crossServer) {
        this.crossServer = crossServer;
        flag();
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        flag();
    }

    @Override
    public Set<UUID> getModerators() {
        // A read-only live view: later changes show through it, but callers must use setModerator
        // to change the set.
        return Collections.unmodifiableSet(moderators);
    }

    @Override
    public boolean isModerator(UUID uuid) {
        return moderators.contains(uuid);
    }

    @Override
    public void setModerator(UUID uuid, boolean moderator) {
        // Flags the channel even when the UUID was already in the requested state.
        toggle(moderators, uuid, moderator);
    }

    @Override
    public Set<UUID> getMutes() {
        return Collections.unmodifiableSet(mutes);
    }

    @Override
    public boolean isMuted(UUID uuid) {
        return mutes.contains(uuid);
    }

    @Override
    public void setMuted(UUID uuid, boolean muted) {
        toggle(mutes, uuid, muted);
    }

    @Override
    public Set<UUID> getBans() {
        return Collections.unmodifiableSet(bans);
    }

    @Override
    public boolean isBanned(UUID uuid) {
        return bans.contains(uuid);
    }

    @Override
    public void setBanned(UUID uuid, boolean banned) {
        toggle(bans, uuid, banned);
    }

    /** A snapshot-iterated view: members may leave while a caller walks it. */
    @Override
    public Set<Chatter> getMembers() {
        return Collections.unmodifiableSet(members);
    }

    @Override
    public boolean addMember(Chatter chatter, boolean announce) {
        // Adding a chatter who is already a member returns false and sends no notice.
        if (!members.add(chatter)) {
            return false;
        }
        if (announce) {
            // Offline chatters are named by their stored name; see displayName.
            announce(message("channel_memberJoined").replace("{player}", displayName(chatter)));
        }
        return true;
    }

    @Override
    public boolean removeMember(Chatter chatter, boolean announce) {
        if (!members.remove(chatter)) {
            return false;
        }
        if (announce) {
            announce(message("channel_memberLeft").replace("{player}", displayName(chatter)));
        }
        return true;
    }

    @Override
    public void sendRawMessage(String message) {
        // Unlike chat delivery in MessageHandler, this skips no one for ignores, world or
        // distance: every online member gets the line.
        forEachOnline(player -> player.sendMessage(message));
    }

    /** Delivers a message from another server: name hover and mention sounds as for local chat. */
    public void sendNetworkMessage(String message, Set<UUID> mentionedAccounts, String displayName, ChatHoverData hover) {
        // Decorated once, so every recipient gets the same component.
        Component line = ChatNameHoverFormatter.decorate(message, displayName, hover, Herochat.getConfigManager());
        forEachOnline(player -> {
            player.sendMessage(line);
            // Each recipient is checked against the mentioned accounts, as in local chat.
            Herochat.getMentionService().notifyIfMentioned(player, mentionedAccounts);
        });
    }

    /** Sends a notice in the channel's colour to every online member when the channel is verbose. */
    private void announce(String message) {
        if (verbose) {
            // The channel colour and tag, using the name when there is no nick, are prefixed
            // before colour codes are translated. Codes in the notice text are translated too.
            sendRawMessage(Messaging.formatLegacyColors(color + "[" + (nick == null ? name : nick) + "] " + message));
        }
    }

    @Override
    public void attachStorage(ChannelStorage storage) {
        // Attaching does not flag, so settings made before this are written only when a later
        // change flags the channel.
        this.storage = storage;
    }

    private void toggle(Set<UUID> set, UUID uuid, boolean add) {
        if (add) {
            // The concurrent sets make add and remove work while the chat pipeline reads them on
            // another thread.
            set.add(uuid);
        } else {
            set.remove(uuid);
        }
        flag();
    }

    private void flag() {
        // Without storage, a change is kept only in memory.
        if (storage != null) {
            storage.flagUpdate(this);
        }
    }

    private void forEachOnline(Consumer<Player> action) {
        for (Chatter member : members) {
            Player player = member.getPlayer();
            // A chatter whose player is null or offline is skipped.
            if (player != null && player.isOnline()) {
                action.accept(player);
            }
        }
    }

    private static String displayName(Chatter chatter) {
        Player player = chatter.getPlayer();
        // Online members show their profile name; otherwise the chatter's stored name is used.
        return player != null ? Messaging.profileName(player) : chatter.getName();
    }

    private static String message(String key) {
        try {
            return Herochat.getMessage(key);
        } catch (MessageNotFoundException exception) {
            // A missing text is shown as its key, so a join or leave still produces a notice.
            return key;
        }
    }
}
