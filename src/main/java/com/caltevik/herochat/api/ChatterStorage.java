/*
 * Deprecated but not marked for removal, this contract loads a chatter by player name and offline
 * UUID, removes one, and flags or runs updates.
 */
package com.caltevik.herochat.api;

import com.dalleren.herochat.Chatter;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@Deprecated(since = "7.0", forRemoval = false)
public interface ChatterStorage {

    Chatter load(@NotNull String player, @NotNull UUID offlineUUID);

    void removeChatter(@NotNull Chatter chatter);

    void flagUpdate(@NotNull Chatter chatter);

    void update(@NotNull Chatter chatter);

    void update();
}
