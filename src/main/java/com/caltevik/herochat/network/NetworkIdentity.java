/*
 * Player identity shared across servers, either a plain account or a profile under an account. The
 * constructor trims and checks fields so the naming and matching methods can rely on them.
 */
package com.caltevik.herochat.network;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record NetworkIdentity(
    UUID accountUuid,
    String accountName,
    UUID profileUuid,
    String profileName,
    String serverId,
    UUID generation,
    NetworkIdentityScope scope,
    PresenceVisibility visibility
) {
    public NetworkIdentity {
        Objects.requireNonNull(accountUuid, "accountUuid");
        accountName = required(accountName, "accountName", 16);
        serverId = required(serverId, "serverId", 128);
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(visibility, "visibility");
        // Profile scope needs all three profile fields. Any other scope forces them to null, so
        // sameGeneration compares the null generations as equal.
        if (scope == NetworkIdentityScope.PROFILE) {
            Objects.requireNonNull(profileUuid, "profileUuid");
            profileName = required(profileName, "profileName", 32);
            Objects.requireNonNull(generation, "generation");
        } else {
            profileUuid = null;
            profileName = null;
            generation = null;
        }
    }

    public String displayName() {
        return scope == NetworkIdentityScope.PROFILE ? profileName : accountName;
    }

    public String displayIdentity() {
        return scope == NetworkIdentityScope.PROFILE ? profileName + " (@" + accountName + ")" : accountName;
    }

    /**
     * Spaces become underscores, so profile "Red Fox" gives "Red_Fox".
     */
    public String mentionBase() {
        return displayName().replace(' ', '_');
    }

    public boolean isVisibleTo(boolean maySeeVanished) {
        return visibility == PresenceVisibility.PUBLIC || maySeeVanished;
    }

    /**
     * Ignores names and server, so the same account, generation and scope on another server still
     * match.
     */
    public boolean sameGeneration(NetworkIdentity other) {
        return other != null
            && accountUuid.equals(other.accountUuid)
            && Objects.equals(generation, other.generation)
            && scope == other.scope;
    }

    /**
     * Compares case-insensitively with Locale.ROOT against the mention base or the account name.
     * For profile "Red Fox" of "fox01", "RED_FOX" and "Fox01" match but "red fox" does not. A null
     * value throws.
     */
    public boolean matchesHandle(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return mentionBase().toLowerCase(Locale.ROOT).equals(normalized)
            || accountName.toLowerCase(Locale.ROOT).equals(normalized);
    }

    /**
     * Trims before checking, so surrounding spaces are dropped and an all-space value fails as
     * empty.
     */
    private static String required(String value, String field, int maximum) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty() || normalized.length() > maximum) {
            throw new IllegalArgumentException(field + " must be 1-" + maximum + " characters");
        }
        return normalized;
    }
}
