/*
 * Holds one online player's chat state: the joined channels, the focus and its history, the ignore
 * list and the muted, private-message and mention-sound flags, plus AFK state and the reply
 * partner, which toData leaves out. Every setter that takes flagUpdate runs in the same order:
 * accepts may veto the change when a ScopedChatterStorage refuses that PersistenceMutation, then
 * the field changes, then flag reports it to the attached storage. Membership is kept on both
 * sides, here and in the channel's member set, and losing the focused channel triggers refocus.
 * The can* checks combine Herochat.hasChannelPermission with channel state, and moderator status
 * widens kick, ban, mute and modify.
 */
package com.dalleren.herochat;

import com.dalleren.herochat.identity.PlayerIdentity;
import com.dalleren.herochat.persist.ChatterData;
import com.dalleren.herochat.persist.PersistenceMutation;
import com.dalleren.herochat.persist.ScopedChatterStorage;
import com.dalleren.herochat.util.Messaging;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The chatter of an online player, for the profile it belongs to. Memberships, focus and settings
 * are kept here; AFK state and the reply partner live only for the session.
 */
public class StandardChatter implements Chatter {

    private final Player player;
    private final PlayerIdentity identity;
    /**
     * Insertion-ordered, so getChannels lists channels in join order and the last resort of
     * refocus is the earliest joined channel still held.
     */
    private final Set<Channel> channels = new LinkedHashSet<>();
    /**
     * Account UUIDs, copied from the data in the constructor, so later edits here do not change
     * the ChatterData's own set.
     */
    private final Set<UUID> ignores;
    /**
     * Null until attachStorage; while it is null, accepts allows every change and flag records
     * nothing.
     */
    private ChatterStorage storage;
    private Channel activeChannel;
    /**
     * The previous focus, even when that was null; setActiveChannel shifts it only when the focus
     * really changes.
     */
    private Channel lastActiveChannel;
    /**
     * The last non-null previous focus. Example: focusing A, then null, then B leaves
     * lastActiveChannel null but lastFocusableChannel A, so refocus can still fall back to A.
     */
    private Channel lastFocusableChannel;
    private boolean muted;
    private boolean ignoringPms;
    private boolean mentionSounds;
    private boolean afk;
    /**
     * Never null, because setAFKMessage turns null into the empty string.
     */
    private String afkMessage = "";
    private Chatter lastPrivateMessageSource;

    /** Takes the stored settings from data; memberships and focus are applied by the caller. */
    public StandardChatter(Player player, PlayerIdentity identity, ChatterData data) {
        this.player = player;
        this.identity = identity;
        this.ignores = new HashSet<>(data.ignoredAccountUuids());
        this.muted = data.muted();
        this.ignoringPms = data.ignoringPrivateMessages();
        this.mentionSounds = data.mentionSoundsEnabled();
    }

    public PlayerIdentity getIdentity() {
        return identity;
    }

    /** The chatter's state as the persist record at revision 0, with channel names as stored (lower-case). */
    public ChatterData toData() {
        // A null focus becomes a null channel preference; memberships become a set of names, so
        // join order is lost here.
        return new ChatterData(identity, getName(), activeChannel == null ? null : activeChannel.getName(), muted,
                ignoringPms, mentionSounds, ignores, channels.stream().map(Channel::getName).collect(Collectors.toSet()), 0, 0);
    }

    @Override
    public String getName() {
        return player.getName();
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public void attachStorage(ChatterStorage storage) {
        this.storage = storage;
    }

    @Override
    public ChatterStorage getStorage() {
        return storage;
    }

    @Override
    public boolean addChannel(Channel channel, boolean announce, boolean flagUpdate) {
        // Joining a channel already held, or a refusal from scoped storage, returns false with no
        // change on either side.
        if (channels.contains(channel) || !accepts(flagUpdate, PersistenceMutation.PROFILE_CHANNELS)) {
            return false;
        }
        channels.add(channel);
        // The channel's member set is updated after the local one, and announce is passed through
        // to the channel.
        channel.addMember(this, announce);
        flag(flagUpdate, PersistenceMutation.PROFILE_CHANNELS);
        return true;
    }

    @Override
    public boolean removeChannel(Channel channel, boolean announce, boolean flagUpdate) {
        if (!channels.contains(channel) || !accepts(flagUpdate, PersistenceMutation.PROFILE_CHANNELS)) {
            return false;
        }
        channels.remove(channel);
        channel.removeMember(this, announce);
        flag(flagUpdate, PersistenceMutation.PROFILE_CHANNELS);
        // Refocus runs after the membership is gone, so the removed channel cannot be chosen
        // again; refocus itself does not flag the new focus for saving.
        if (channel.equals(activeChannel)) {
            refocus();
        }
        return true;
    }

    @Override
    public void setActiveChannel(Channel channel, boolean announce, boolean flagUpdate) {
        // A refused change keeps the focus history untouched and sends no focus message.
        if (!accepts(flagUpdate, PersistenceMutation.ACTIVE_CHANNEL)) return;
        // Compared by reference; focusing the current channel again leaves the history alone but
        // still announces and flags.
        if (channel != activeChannel) {
            lastActiveChannel = activeChannel;
            if (activeChannel != null) lastFocusableChannel = activeChannel;
            activeChannel = channel;
        }
        // Clearing the focus with null never sends a message.
        if (announce && channel != null) {
            Messaging.tell(player, "chatter_focused", "color", channel.getColor().toString(), "channel", channel.getName());
        }
        flag(flagUpdate, PersistenceMutation.ACTIVE_CHANNEL);
    }

    /** When the focused channel is gone, focuses the last active, last focusable or default channel. */
    @Override
    public void refocus() {
        // Nothing to do while the current focus is still a joined channel.
        if (activeChannel != null && channels.contains(activeChannel)) return;
        Channel target = null;
        // Candidates in priority order, and the first one still joined wins. Example: after
        // leaving the focused Trade with lastActiveChannel Global still joined, Global is chosen.
        for (Channel candidate : new Channel[]{lastActiveChannel, lastFocusableChannel,
                Herochat.getChannelManager().getDefaultChannel()}) {
            if (candidate != null && channels.contains(candidate)) {
                target = candidate;
                break;
            }
        }
        // With no candidate joined, the first channel in join order is used; with no channels at
        // all the target stays null and the focus is cleared.
        if (target == null && !channels.isEmpty()) target = channels.iterator().next();
        // Announces the new focus but does not flag it.
        setActiveChannel(target, true, false);
    }

    @Override
    public void setMuted(boolean muted, boolean flagUpdate) {
        if (!accepts(flagUpdate, PersistenceMutation.MUTED)) return;
        this.muted = muted;
        flag(flagUpdate, PersistenceMutation.MUTED);
    }

    @Override
    public void setIgnoringPms(boolean ignoring, boolean flagUpdate) {
        if (!accepts(flagUpdate, PersistenceMutation.IGNORE_PRIVATE_MESSAGES)) return;
        this.ignoringPms = ignoring;
        flag(flagUpdate, PersistenceMutation.IGNORE_PRIVATE_MESSAGES);
    }

    @Override
    public void setMentionSoundsEnabled(boolean enabled, boolean flagUpdate) {
        if (!accepts(flagUpdate, PersistenceMutation.MENTION_SOUNDS)) return;
        this.mentionSounds = enabled;
        flag(flagUpdate, PersistenceMutation.MENTION_SOUNDS);
    }

    @Override
    public void setIgnore(UUID id, boolean ignore, boolean flagUpdate) {
        if (!accepts(flagUpdate, PersistenceMutation.IGNORED_ACCOUNTS)) return;
        // Adding an ID already present or removing an absent one changes nothing, yet the change
        // is still flagged.
        if (ignore) ignores.add(id); else ignores.remove(id);
        flag(flagUpdate, PersistenceMutation.IGNORED_ACCOUNTS);
    }

    /** False, after telling the player, when the attached storage cannot take the change now. */
    private boolean accepts(boolean flagUpdate, PersistenceMutation mutation) {
        // True when the change is not to be persisted, when the storage is not scoped (null
        // included) or when the scoped storage takes this mutation; only a refusal tells the
        // player chatter_unsaved.
        if (!flagUpdate || !(storage instanceof ScopedChatterStorage scoped) || scoped.acceptsMutation(mutation)) {
            return true;
        }
        Messaging.tell(player, "chatter_unsaved");
        return false;
    }

    private void flag(boolean flagUpdate, PersistenceMutation mutation) {
        if (!flagUpdate) return;
        // Scoped storage is told which kind of change happened; any other storage just marks the
        // whole chatter.
        if (storage instanceof ScopedChatterStorage scoped) {
            scoped.flagUpdate(this, mutation);
        } else if (storage != null) {
            storage.flagUpdate(this);
        }
    }

    private boolean has(Channel channel, Permission permission) {
        return Herochat.hasChannelPermission(player, channel, permission);
    }

    private boolean moderates(Channel channel) {
        // Either listed as a moderator of this channel or holding the global herochat.mod
        // permission.
        return channel.isModerator(getUniqueId()) || player.hasPermission("herochat.mod");
    }

    private Result allowed(boolean allowed) {
        return allowed ? Result.ALLOWED : Result.NO_PERMISSION;
    }

    @Override
    public Result canJoin(Channel channel, String password) {
        // The checks run in this order, so a player without join permission gets NO_PERMISSION
        // even when banned, and a member gets INVALID before any password check.
        if (!has(channel, Permission.JOIN)) return Result.NO_PERMISSION;
        if (channel.isBanned(getUniqueId())) return Result.BANNED;
        if (hasChannel(channel)) return Result.INVALID;
        String required = channel.getPassword();
        // A null or empty channel password means the channel is open. Example: password abc and a
        // null guess give BAD_PASSWORD.
        if (required != null && !required.isEmpty() && !required.equals(password)) return Result.BAD_PASSWORD;
        return Result.ALLOWED;
    }

    @Override
    public Result canLeave(Channel channel) {
        if (!has(channel, Permission.LEAVE)) return Result.NO_PERMISSION;
        return hasChannel(channel) ? Result.ALLOWED : Result.INVALID;
    }

    @Override
    public Result canSpeak(Channel channel) {
        if (!has(channel, Permission.SPEAK)) return Result.NO_PERMISSION;
        if (!hasChannel(channel)) return Result.INVALID;
        // A personal mute or a per-channel mute blocks even moderators; a channel-wide mute blocks
        // everyone except moderators.
        if (muted || channel.isMuted(getUniqueId()) || (channel.isMuted() && !moderates(channel))) return Result.MUTED;
        return Result.ALLOWED;
    }

    @Override
    public Result canFocus(Channel channel) {
        return allowed(has(channel, Permission.FOCUS));
    }

    @Override
    public Result canEmote(Channel channel) {
        return allowed(has(channel, Permission.EMOTE));
    }

    @Override
    public Result canColorMessages(Channel channel, ChatColor color) {
        return allowed(has(channel, Permission.COLOR));
    }

    @Override
    public Result canViewInfo(Channel channel) {
        return allowed(has(channel, Permission.INFO));
    }

    @Override
    public Result canRemove(Channel channel) {
        return allowed(has(channel, Permission.REMOVE));
    }

    @Override
    public Result canKick(Channel channel) {
        // Moderator status is enough here without the channel permission; the same holds for ban,
        // mute and modify.
        return allowed(moderates(channel) || has(channel, Permission.KICK));
    }

    @Override
    public Result canBan(Channel channel) {
        return allowed(moderates(channel) || has(channel, Permission.BAN));
    }

    @Override
    public Result canMute(Channel channel) {
        return allowed(moderates(channel) || has(channel, Permission.MUTE));
    }

    @Override
    public Result canModify(String setting, Channel channel) {
        return allowed(moderates(channel) || has(channel, Permission.MODIFY));
    }

    @Override
    public Result canIgnore(Chatter other) {
        // Ignoring oneself is INVALID.
        if (other.getUniqueId().equals(getUniqueId())) return Result.INVALID;
        Player target = other.getPlayer();
        // An offline target can always be ignored; an online one holding herochat.admin.unignore
        // cannot.
        return allowed(target == null || !target.hasPermission("herochat.admin.unignore"));
    }

    @Override
    public boolean shouldAutoJoin(Channel channel) {
        return has(channel, Permission.AUTOJOIN);
    }

    @Override
    public boolean shouldForceJoin(Channel channel) {
        return has(channel, Permission.FORCE_JOIN);
    }

    @Override
    public boolean shouldForceLeave(Channel channel) {
        return has(channel, Permission.FORCE_LEAVE);
    }

    /** Distance 0 is always in range; otherwise the same world and within the distance. */
    @Override
    public boolean isInRange(Chatter other, int distance) {
        // Negative distances count as in range too.
        if (distance <= 0) return true;
        Player target = other.getPlayer();
        // An offline target is out of range; worlds are compared first because Bukkit's
        // Location.distance throws for locations in different worlds.
        return target != null && target.getWorld().getName().equals(player.getWorld().getName())
                && target.getLocation().distance(player.getLocation()) <= distance;
    }

    /** Leaves every channel's member set; nothing is persisted. */
    @Override
    public void disconnect() {
        // The chatter's own channel set is left intact, so toData still lists these memberships
        // afterwards.
        for (Channel channel : channels) {
            channel.removeMember(this, false);
        }
    }

    @Override
    public Channel getActiveChannel() {
        return activeChannel;
    }

    @Override
    public Channel getLastActiveChannel() {
        return lastActiveChannel;
    }

    @Override
    public Channel getLastFocusableChannel() {
        return lastFocusableChannel;
    }

    @Override
    public Set<Channel> getChannels() {
        // A copy in join order; changing it does not change membership.
        return new LinkedHashSet<>(channels);
    }

    @Override
    public boolean hasChannel(Channel channel) {
        return channels.contains(channel);
    }

    @Override
    public Set<UUID> getIgnores() {
        // An unmodifiable snapshot.
        return Set.copyOf(ignores);
    }

    @Override
    public boolean isIgnoring(Chatter other) {
        return ignores.contains(other.getUniqueId());
    }

    @Override
    public boolean isIgnoring(UUID id) {
        return ignores.contains(id);
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public boolean isIgnoringPms() {
        return ignoringPms;
    }

    @Override
    public boolean isMentionSoundsEnabled() {
        return mentionSounds;
    }

    @Override
    public boolean isAFK() {
        return afk;
    }

    @Override
    public void setAFK(boolean afk) {
        this.afk = afk;
    }

    @Override
    public String getAFKMessage() {
        return afkMessage;
    }

    @Override
    public void setAFKMessage(String message) {
        this.afkMessage = message == null ? "" : message;
    }

    @Override
    public Chatter getLastPrivateMessageSource() {
        return lastPrivateMessageSource;
    }

    @Override
    public void setLastPrivateMessageSource(Chatter chatter) {
        this.lastPrivateMessageSource = chatter;
    }
}
