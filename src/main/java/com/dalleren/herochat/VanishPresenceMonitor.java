/*
 * Runs as a task that does two passes over online players on each run. First it gives the mention
 * service, for each viewer, the set of players that viewer cannot see and whether the viewer holds
 * the vanish-see permission. Then it compares each player's vanish metadata with the visibility
 * recorded in the mention directory and sends a PRESENCE_UPDATE where they differ.
 */
package com.dalleren.herochat;

import com.caltevik.herochat.network.BridgeEventType;
import com.caltevik.herochat.network.NetworkIdentity;
import com.caltevik.herochat.network.PresenceVisibility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

final class VanishPresenceMonitor implements Runnable {
    @Override
    public void run() {
        // Refresh per-viewer snapshots of which online players are hidden from them.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // Compares every viewer against every online player, so the work grows with the square
            // of the player count.
            Set<UUID> hidden = new HashSet<>();
            for (Player target : Bukkit.getOnlinePlayers()) {
                if (!viewer.canSee(target)) {
                    hidden.add(target.getUniqueId());
                }
            }
            Herochat.getMentionService().cacheVisibility(
                viewer,
                viewer.hasPermission("essentials.vanish.see"),
                hidden
            );
        }

        // Send a presence update for each player whose vanish state differs from the directory.
        for (Player player : Bukkit.getOnlinePlayers()) {
            NetworkIdentity current = Herochat.getMentionService().directory().get(player.getUniqueId());
            // Players with no directory entry are skipped, so no update goes out for them.
            if (current == null) {
                continue;
            }
            PresenceVisibility expected = isVanished(player)
                ? PresenceVisibility.VANISHED
                : PresenceVisibility.PUBLIC;
            if (current.visibility() == expected) {
                continue;
            }

            Map<String, String> payload = new HashMap<>();
            payload.put("presenceOperation", "UPSERT");
            // The generation is sent as text and only when the identity has one.
            if (current.generation() != null) {
                payload.put("identityGeneration", current.generation().toString());
            }
            // Map.copyOf hands the sender an unmodifiable copy of the payload.
            NetworkBridgeManager.sendPlayerEvent(BridgeEventType.PRESENCE_UPDATE, player, Map.copyOf(payload));
        }
    }

    /**
     * A player counts as vanished if any value stored under "vanished" reads true. For example,
     * values false and true from two plugins give true.
     */
    private static boolean isVanished(Player player) {
        return player.hasMetadata("vanished")
            && player.getMetadata("vanished").stream().anyMatch(MetadataValue::asBoolean);
    }
}
