/*
 * Immutable per-player chat settings that join account-wide preferences (active channel, mute
 * flags, ignores) with profile data (name, joined channels). Each half carries its own revision
 * counter for optimistic locking. The compact constructor validates and normalizes input, and the
 * with-methods return changed copies. accountState and withAccountState move the account half to
 * and from AccountState and leave both revisions unchanged.
 */
package com.dalleren.herochat.persist;

import com.dalleren.herochat.identity.PlayerIdentity;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Account data and profile channels have separate revisions. */
public record ChatterData(
    PlayerIdentity identity,
    String lastKnownName,
    /** Stored lower-case. */
    String activeChannelPreference,
    boolean muted,
    boolean ignoringPrivateMessages,
    boolean mentionSoundsEnabled,
    Set<UUID> ignoredAccountUuids,
    Set<String> joinedProfileChannels,
    long accountRevision,
    long profileRevision
) {
    public ChatterData {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(lastKnownName, "lastKnownName");
        ignoredAccountUuids = Set.copyOf(Objects.requireNonNull(ignoredAccountUuids, "ignoredAccountUuids"));
        // Each channel is trimmed and lower-cased, so " Global " and "global" collapse into one
        // entry; a null or blank element throws.
        joinedProfileChannels = Objects.requireNonNull(joinedProfileChannels, "joinedProfileChannels").stream()
            .map(ChatterData::normalizeChannelId)
            .collect(Collectors.toUnmodifiableSet());
        // Unlike AccountState, a blank preference becomes null here instead of throwing.
        activeChannelPreference = activeChannelPreference == null || activeChannelPreference.isBlank()
            ? null
            : normalizeChannelId(activeChannelPreference);
        // Revisions are the values the store compares against when saving, so only zero and above
        // are accepted.
        if (accountRevision < 0 || profileRevision < 0) {
            throw new IllegalArgumentException("Revisions cannot be negative");
        }
    }

    /** Keeps mention sounds enabled. */
    public ChatterData(
        PlayerIdentity identity,
        String lastKnownName,
        String activeChannelPreference,
        boolean muted,
        boolean ignoringPrivateMessages,
        Set<UUID> ignoredAccountUuids,
        Set<String> joinedProfileChannels,
        long accountRevision,
        long profileRevision
    ) {
        this(identity, lastKnownName, activeChannelPreference, muted, ignoringPrivateMessages, true,
            ignoredAccountUuids, joinedProfileChannels, accountRevision, profileRevision);
    }

    /**
     * Starting point for a player with nothing stored: revisions 0 match the default revision of a
     * freshly inserted row, so the first save's conditional update succeeds.
     */
    public static ChatterData empty(PlayerIdentity identity, String name) {
        return new ChatterData(identity, name, null, false, false, true, Set.of(), Set.of(), 0, 0);
    }

    /**
     * Used after a successful save to carry the bumped revisions forward; every other field is
     * kept.
     */
    public ChatterData withRevisions(long newAccountRevision, long newProfileRevision) {
        return new ChatterData(identity, lastKnownName, activeChannelPreference, muted, ignoringPrivateMessages,
            mentionSoundsEnabled, ignoredAccountUuids, joinedProfileChannels, newAccountRevision, newProfileRevision);
    }

    /**
     * Copies out only the account half, so callers can change account fields without touching
     * profile data.
     */
    public AccountState accountState() {
        return new AccountState(activeChannelPreference, muted, ignoringPrivateMessages, mentionSoundsEnabled,
            ignoredAccountUuids);
    }

    /**
     * Revisions are kept, so saving the result is still checked against the revisions this copy
     * was loaded with.
     */
    public ChatterData withAccountState(AccountState state) {
        return new ChatterData(identity, lastKnownName, state.activeChannelPreference(), state.muted(),
            state.ignoringPrivateMessages(), state.mentionSoundsEnabled(), state.ignoredAccountUuids(), joinedProfileChannels,
            accountRevision, profileRevision);
    }

    /**
     * Example: "  Trade " becomes "trade"; Locale.ROOT keeps lower-casing independent of the
     * server's default locale.
     */
    public static String normalizeChannelId(String channelId) {
        String normalized = Objects.requireNonNull(channelId, "channelId").trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Channel ID cannot be blank");
        }
        return normalized;
    }
}
