/*
 * Immutable snapshot of what an import would write. It holds the pending source records, which
 * source resolved to which account, per-profile and per-account imports, UUIDs that could not be
 * resolved, differing legacy values, and the count of files skipped as already imported. Each list
 * is copied with List.copyOf, which throws on a null list or element, so later edits to the lists
 * the builder passed in do not show through. The nested records carry one row each, and the
 * timestamps are epoch milliseconds of the source file's last-modified time.
 */
package com.dalleren.herochat.migration;

import com.dalleren.herochat.persist.AccountState;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Plan derived from the legacy chatter files. */
public record MigrationPlan(
        String planId,
        List<LegacyChatterRecord> sourceRecords,
        List<MigrationPlan.ResolvedSource> resolvedSources,
        List<MigrationPlan.ProfileImport> profiles,
        List<MigrationPlan.AccountImport> accounts,
        List<MigrationPlan.Unresolved> unresolved,
        List<MigrationPlan.LegacyConflict> legacyConflicts,
        int alreadyImported
) {

    public MigrationPlan {
        sourceRecords = List.copyOf(sourceRecords);
        resolvedSources = List.copyOf(resolvedSources);
        profiles = List.copyOf(profiles);
        accounts = List.copyOf(accounts);
        unresolved = List.copyOf(unresolved);
        legacyConflicts = List.copyOf(legacyConflicts);
    }

    public record ResolvedSource(String fingerprint, String sourcePath, UUID profileUuid, UUID accountUuid, long sourceModifiedEpochMillis) {
    }

    public record ProfileImport(
            UUID profileUuid,
            UUID accountUuid,
            String name,
            Set<String> joinedChannels,
            long sourceModifiedEpochMillis,
            String sourceFingerprint,
            String sourcePath
    ) {

        public ProfileImport {
            joinedChannels = Set.copyOf(joinedChannels);
        }
    }

    public record AccountImport(UUID accountUuid, AccountState state) {
    }

    /**
     * As the scanner fills it, kind is "profile-owner" for a file whose own UUID did not resolve
     * and "ignored-account" for an entry in an ignore list.
     */
    public record Unresolved(String sourcePath, String kind, UUID unresolvedUuid, String reason) {
    }

    /**
     * As the scanner fills it, observedValues holds the distinct values, sorted as strings, and
     * selectedSource is the path of the file whose value won.
     */
    public record LegacyConflict(
            UUID accountUuid,
            String field,
            List<String> observedValues,
            String selectedValue,
            String selectedSource
    ) {

        public LegacyConflict {
            observedValues = List.copyOf(observedValues);
        }
    }
}
