package com.dalleren.herochat.migration;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

/** A parsed legacy chatter file whose UUIDs are not yet resolved to accounts. */
public record LegacyChatterRecord(
        Path source,
        String fingerprint,
        Instant modifiedAt,
        UUID profileUuid,
        String name,
        String activeChannel,
        boolean muted,
        boolean ignorePrivateMessages,
        Set<String> joinedChannels,
        Set<UUID> ignoredUuids) {

    public LegacyChatterRecord {
        // Copies make the sets immutable; a null set or a null element throws.
        joinedChannels = Set.copyOf(joinedChannels);
        ignoredUuids = Set.copyOf(ignoredUuids);
    }
}
