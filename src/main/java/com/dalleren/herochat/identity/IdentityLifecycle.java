package com.dalleren.herochat.identity;

import org.bukkit.entity.Player;

/** Lifecycle strategy selected by identity.scope. */
public interface IdentityLifecycle {

    void playerJoined(Player player);

    /**
     * Returns whether a join announcement was still pending and is now dropped.
     */
    boolean playerQuit(Player player);

    /**
     * Prepares persisted state once storage is ready for this player.
     *
     * @param player joining player
     */
    default void storageReady(Player player) {
        playerJoined(player);
    }
}
