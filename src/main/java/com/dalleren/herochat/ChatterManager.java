package com.dalleren.herochat;

import com.dalleren.herochat.identity.GenerationTokens;
import com.dalleren.herochat.identity.PlayerIdentity;
import com.dalleren.herochat.persist.ChatterData;
import com.dalleren.herochat.persist.SessionChannelPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The chatters of online players, one a player, each for the profile it was loaded for.
 */
public class ChatterManager {

    private final ChatterStorage storage;
    /** Loads a profile's stored data; the database storage loads asynchronously through its repository. */
    private final BiFunction<PlayerIdentity, String, CompletionStage<ChatterData>> loader;
    /**
     * By player UUID; one chatter a player at a time.
     */
    private final Map<UUID, StandardChatter> chatters = new ConcurrentHashMap<>();
    /** Used on the main thread only. */
    private final GenerationTokens tokens = new GenerationTokens();
    /** The profile each online player selected last; selecting another drops that one's running load. */
    private final Map<UUID, UUID> selected = new ConcurrentHashMap<>();

    public ChatterManager(YamlChatterStorage storage) {
        // YAML reads synchronously, so the future is already complete.
        this(storage, (identity, name) -> CompletableFuture.completedFuture(storage.read(identity, name)));
    }

    public ChatterManager(ChatterStorage storage, BiFunction<PlayerIdentity, String, CompletionStage<ChatterData>> loader) {
        this.storage = storage;
        this.loader = loader;
    }

    /** Loads and registers the player's own (account) chatter at once. */
    public Chatter addChatter(Player player) {
        PlayerIdentity identity = PlayerIdentity.minecraft(player.getUniqueId());
        // Blocks the calling thread until the load ends.
        return activate(player, identity, loader.apply(identity, player.getName()).toCompletableFuture().join());
    }

    /**
     * Loads the profile's chatter and makes it the player's; a load overtaken by a newer selection
     * or an unload of the profile is dropped, its future never completing, since it did not fail.
     */
    public CompletableFuture<Chatter> onProfileSelected(Player player, PlayerIdentity identity) {
        UUID profile = identity.profileUuid();
        // Bumping the previous profile's token drops its running load.
        UUID previous = selected.put(player.getUniqueId(), profile);
        if (previous != null) tokens.next(previous);
        // The token this load must still hold when it completes.
        long token = tokens.next(profile);
        StandardChatter current = chatters.get(player.getUniqueId());
        if (current != null && current.getIdentity().equals(identity)) {
            // Hands the current chatter to storage before the same profile is read again.
            storage.update(current);
        }
        CompletableFuture<Chatter> result = new CompletableFuture<>();
        // Completion may come on a storage thread; the rest runs on the main thread, where tokens
        // is used.
        loader.apply(identity, player.getName()).whenComplete((data, failure) -> onMainThread(() -> {
            try {
                // A stale load or an offline player leaves the result incomplete, by design.
                if (!tokens.isCurrent(profile, token) || !player.isOnline()) return;
                if (failure != null) {
                    result.completeExceptionally(failure);
                } else {
                    result.complete(activate(player, identity, data));
                }
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        }));
        return result;
    }

    /** Saves and drops the player's chatter when it belongs to that profile; a running load of it is dropped. */
    public void onProfileUnloaded(Player player, UUID profile) {
        // Bumped even with no chatter loaded, so a load still running for this profile is dropped.
        tokens.next(profile);
        StandardChatter chatter = chatters.get(player.getUniqueId());
        // Only the chatter of that profile is dropped; a chatter of another profile stays.
        if (chatter != null && chatter.getIdentity().profileUuid().equals(profile)) {
            drop(player.getUniqueId());
        }
    }

    /** Builds the chatter, joins and focuses its session channels and registers it in place of the old one. */
    private StandardChatter activate(Player player, PlayerIdentity identity, ChatterData data) {
        // The old chatter is saved and leaves its channels before the new one joins.
        drop(player.getUniqueId());
        StandardChatter chatter = new StandardChatter(player, identity, data);
        chatter.attachStorage(storage);
        ChannelManager channels = Herochat.getChannelManager();
        Set<String> autojoin = new HashSet<>(), forcedJoin = new HashSet<>(), forcedLeave = new HashSet<>();
        // Permission-driven joins by channel name, for the policy to merge with the stored
        // memberships.
        for (Channel channel : channels.getChannels()) {
            if (chatter.shouldAutoJoin(channel)) autojoin.add(channel.getName());
            if (chatter.shouldForceJoin(channel)) forcedJoin.add(channel.getName());
            if (chatter.shouldForceLeave(channel)) forcedLeave.add(channel.getName());
        }
        Channel fallback = channels.getDefaultChannel();
        String defaultName = fallback == null ? null : fallback.getName();
        Set<String> joined = new HashSet<>();
        for (String name : SessionChannelPolicy.memberships(data.joinedProfileChannels(), data.profileRevision(),
                autojoin, forcedJoin, forcedLeave, defaultName)) {
            Channel channel = channels.getChannel(name);
            // Joins quietly and without flagging a save; only channels actually joined count
            // toward the active choice.
            if (channel != null && chatter.addChannel(channel, false, false)) {
                // Kept in ChatterData's normalized form so select can match the stored preference.
                joined.add(ChatterData.normalizeChannelId(channel.getName()));
            }
        }
        String active = SessionChannelPolicy.select(data.activeChannelPreference(), joined, defaultName);
        // No choice leaves the chatter with no active channel.
        chatter.setActiveChannel(active == null ? null : channels.getChannel(active), false, false);
        // Registered last, so getChatter never returns a half-built chatter.
        chatters.put(player.getUniqueId(), chatter);
        return chatter;
    }

    private static void onMainThread(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(Herochat.getPlugin(), task);
        }
    }

    public Chatter getChatter(Player player) {
        return chatters.get(player.getUniqueId());
    }

    /** By the player's UUID. */
    public Chatter getChatter(UUID playerUuid) {
        return chatters.get(playerUuid);
    }

    public Collection<Chatter> getChatters() {
        return Collections.unmodifiableCollection(chatters.values());
    }

    public void removeChatter(Player player) {
        // Forgetting the selection means the next one after rejoining bumps no earlier profile.
        selected.remove(player.getUniqueId());
        drop(player.getUniqueId());
    }

    /** Saves and forgets the player's chatter and takes it out of its channels. */
    private void drop(UUID playerUuid) {
        StandardChatter chatter = chatters.remove(playerUuid);
        if (chatter != null) {
            storage.removeChatter(chatter);
            chatter.disconnect();
        }
    }

    /** True when an online player's chatter is loaded for that account and profile. */
    public boolean readiness(UUID account, UUID profile) {
        // Account and profile must both match; a chatter of another profile of the account is not
        // ready.
        return chatters.values().stream().anyMatch(chatter -> chatter.getPlayer().isOnline()
                && chatter.getIdentity().equals(new PlayerIdentity(account, profile)));
    }

    public void save() {
        storage.update();
    }
}
