/*
 * Prepares chat for a joining player when account and profile are the same Minecraft UUID.
 * playerJoined registers that identity and has the chatter manager load the chatter. Five ticks
 * after the load completes, it either broadcasts a local join line or sends network join and
 * profile events. The pending set lets the announcement happen at most once per join and never
 * after the player quit, and storageReady reloads the chatter without touching it.
 */
package com.dalleren.herochat.identity;

import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.LuckPermsRankResolver;
import com.dalleren.herochat.NetworkBridgeManager;
import com.caltevik.herochat.network.BridgeEventType;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/** Join lifecycle for the account identity scope. */
public final class AccountIdentityLifecycle implements IdentityLifecycle {

    private final IdentityService identities;
    /**
     * UUIDs whose join is not yet announced; each entry is removed by the announcement or by
     * playerQuit.
     */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();

    public AccountIdentityLifecycle(IdentityService identities) {
        this.identities = identities;
    }

    @Override
    public void playerJoined(Player player) {
        // Added before the load starts, so a quit during the load can clear it and suppress the
        // announcement.
        pending.add(player.getUniqueId());
        PlayerIdentity identity = identities.register(player.getUniqueId(), player.getUniqueId());
        Herochat.getChatterManager().onProfileSelected(player, identity).whenComplete((chatter, failure) ->
                Bukkit.getScheduler().runTaskLater(Herochat.getPlugin(), () -> {
                    // A failed load logs and leaves the UUID pending, so no announcement follows
                    // and playerQuit later returns true.
                    if (failure != null) {
                        Herochat.warning("Could not prepare account chat for " + player.getName() + ": " + failure.getMessage());
                        return;
                    }
                    if (!player.isOnline() || !pending.remove(player.getUniqueId())) {
                        return;
                    }
                    // When isVelocityTransport is off or the bridge is inactive, the join is only
                    // broadcast on this server.
                    if (!Herochat.getConfigManager().isVelocityTransport() || !NetworkBridgeManager.isActive()) {
                        Bukkit.broadcastMessage(ChatColor.YELLOW + player.getName() + " joined the game.");
                        return;
                    }

                    NetworkBridgeManager.sendPlayerEvent(BridgeEventType.PLAYER_JOIN, player,
                            Map.of("presenceOperation", "UPSERT"));
                    String primaryGroup = LuckPermsRankResolver.primaryGroup(player);
                    // The group is sent under both camelCase and snake_case keys.
                    NetworkBridgeManager.sendPlayerEvent(BridgeEventType.ACCOUNT_PROFILE_UPDATE, player, Map.of(
                            "requestLinkState", "true",
                            "playerName", player.getName(),
                            "characterName", player.getName(),
                            "primaryGroup", primaryGroup,
                            "primary_group", primaryGroup
                    ));
                }, 5L));
    }

    /** Reloads the chatter from the storage that came up; the join was already announced. */
    @Override
    public void storageReady(Player player) {
        // Overrides the interface default, which would call playerJoined and announce the join a
        // second time.
        Herochat.getChatterManager().onProfileSelected(player, identities.register(player.getUniqueId(), player.getUniqueId()));
    }

    @Override
    public boolean playerQuit(Player player) {
        return pending.remove(player.getUniqueId());
    }
}
