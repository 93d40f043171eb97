/*
 * Immutable snapshot of the account-wide chat preferences that ChatterData hands out and takes
 * back through accountState and withAccountState; the compact constructor normalizes the channel
 * and freezes the ignore set.
 */
package com.dalleren.herochat.persist;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Account-owned preferences whose write is independently optimistically locked. */
public record AccountState(
    String activeChannelPreference,
    boolean muted,
    boolean ignoringPrivateMessages,
    boolean mentionSoundsEnabled,
    Set<UUID> ignoredAccountUuids
) {
    public AccountState {
        // A null preference stays null; any other value is trimmed and lower-cased, and a blank
        // one throws IllegalArgumentException.
        activeChannelPreference = activeChannelPreference == null ? null
            : ChatterData.normalizeChannelId(activeChannelPreference);
        // Set.copyOf rejects null elements and gives an unmodifiable set, so later changes to the
        // caller's set are not seen here.
        ignoredAccountUuids = Set.copyOf(Objects.requireNonNull(ignoredAccountUuids, "ignoredAccountUuids"));
    }

    /** Keeps mention sounds enabled. */
    public AccountState(
        String activeChannelPreference,
        boolean muted,
        boolean ignoringPrivateMessages,
        Set<UUID> ignoredAccountUuids
    ) {
        this(activeChannelPreference, muted, ignoringPrivateMessages, true, ignoredAccountUuids);
    }
}
