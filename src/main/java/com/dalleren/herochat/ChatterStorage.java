/*
 * Deprecated but not marked for removal, this interface declares how chatters are loaded by name
 * and UUID, flagged, saved and removed.
 */
package com.dalleren.herochat;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@Deprecated(since = "7.0", forRemoval = false)
public interface ChatterStorage {

    void flagUpdate(@NotNull Chatter chatter);

    Chatter load(@NotNull String playerName, @NotNull UUID playerUUID);

    void removeChatter(@NotNull Chatter chatter);

    void update();

    void update(@NotNull Chatter chatter);
}
