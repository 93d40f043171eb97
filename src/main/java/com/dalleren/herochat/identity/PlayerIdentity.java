/*
 * Immutable pair of non-null account and profile UUIDs; minecraft builds the account-scope form
 * with both equal, which hasSeparateProfile reports as false.
 */
package com.dalleren.herochat.identity;

import java.util.Objects;
import java.util.UUID;

/** Account identity paired with the selected profile. */
public record PlayerIdentity(UUID accountUuid, UUID profileUuid) {

    public PlayerIdentity {
        Objects.requireNonNull(accountUuid, "accountUuid");
        Objects.requireNonNull(profileUuid, "profileUuid");
    }

    public static PlayerIdentity minecraft(UUID minecraftUuid) {
        return new PlayerIdentity(minecraftUuid, minecraftUuid);
    }

    public boolean hasSeparateProfile() {
        return !accountUuid.equals(profileUuid);
    }
}
