/*
 * Tests YamlMigrationScanner.scan on a folder of per-player YAML files, each written with its
 * UUID, a name, a body and a chosen last-modified time. The first test maps two profiles onto one
 * account and checks the merged state, the conflicts and the unresolved ids. The second shows what
 * makes the plan id change.
 */
package com.dalleren.herochat.migration;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlMigrationScannerTest {
    static final UUID OLD = UUID.randomUUID(), NEW = UUID.randomUUID(), STRAY = UUID.randomUUID(),
            ACCOUNT = UUID.randomUUID(), FRIEND = UUID.randomUUID(), MAPPED_FRIEND = UUID.randomUUID(),
            STRANGER = UUID.randomUUID();
    final YamlMigrationScanner scanner = new YamlMigrationScanner();

    /**
     * Every file gets the same name line, so the profiles differ only in UUID, body and modified
     * time.
     */
    static void write(Path dir, UUID id, String body, long modified) throws Exception {
        Path file = Files.writeString(dir.resolve(id + ".yml"), "UUID: " + id + "\nname: Erin\n" + body);
        Files.setLastModifiedTime(file, FileTime.fromMillis(modified));
    }

    @Test
    void profilesMergeIntoTheirAccounts(@TempDir Path dir) throws Exception {
        write(dir, OLD, "activeChannel: Trade\nmuted: true\nchannels: [Trade]\nignores: ['" + FRIEND + "']\n", 1_000);
        write(dir, NEW, "muted: false\nchannels: [' Global ']\nignores: ['" + STRANGER + "']\n", 2_000);
        write(dir, STRAY, "muted: true\n", 3_000);
        Map<UUID, UUID> mapping = Map.of(OLD, ACCOUNT, NEW, ACCOUNT, FRIEND, MAPPED_FRIEND);
        MigrationPlan plan = scanner.scan(dir, mapping, true, Set.of());

        assertEquals(Set.of(OLD, NEW), Set.copyOf(plan.profiles().stream().map(MigrationPlan.ProfileImport::profileUuid).toList()));
        // The padded " Global " comes out trimmed and lower-cased as "global".
        assertEquals(Set.of("global"), plan.profiles().stream().filter(p -> p.profileUuid().equals(NEW)).findFirst()
                .orElseThrow().joinedChannels());
        MigrationPlan.AccountImport account = plan.accounts().getFirst();
        assertEquals(1, plan.accounts().size());
        assertEquals(ACCOUNT, account.accountUuid());
        // NEW, which has the later modified time, decides the merge: muted is false and there is
        // no active channel, although OLD set both. Each field that differs is listed as a legacy
        // conflict.
        assertFalse(account.state().muted());
        assertNull(account.state().activeChannelPreference());
        // Ignored ids go through the mapping, so FRIEND becomes MAPPED_FRIEND, while STRANGER has
        // no mapping and is reported unresolved.
        assertEquals(Set.of(MAPPED_FRIEND), account.state().ignoredAccountUuids());
        assertEquals(List.of("active-channel", "muted"), plan.legacyConflicts().stream()
                .map(MigrationPlan.LegacyConflict::field).toList());
        // STRAY has no mapping, so its file is reported as an unresolved profile owner and is not
        // imported.
        assertEquals(List.of("ignored-account:" + STRANGER, "profile-owner:" + STRAY), plan.unresolved().stream()
                .map(item -> item.kind() + ":" + item.unresolvedUuid()).sorted().toList());

        // With no mapping and the other mode, each of the three files becomes its own account and
        // nothing is unresolved.
        MigrationPlan accounts = scanner.scan(dir, Map.of(), false, Set.of());
        assertEquals(3, accounts.accounts().size());
        assertTrue(accounts.unresolved().isEmpty());
    }

    /**
     * An equal mapping in a copied map gives the same plan id. A different mode, a smaller
     * mapping, a set of already-imported fingerprints, or new content in a file with the same
     * modified time each give a different id.
     */
    @Test
    void planIdFollowsSourcesMappingAndMode(@TempDir Path dir) throws Exception {
        write(dir, OLD, "muted: true\n", 1_000);
        write(dir, NEW, "muted: false\n", 2_000);
        Map<UUID, UUID> mapping = Map.of(OLD, ACCOUNT, NEW, ACCOUNT);
        MigrationPlan plan = scanner.scan(dir, mapping, true, Set.of());
        assertEquals(plan.planId(), scanner.scan(dir, Map.copyOf(mapping), true, Set.of()).planId());
        assertNotEquals(plan.planId(), scanner.scan(dir, mapping, false, Set.of()).planId());
        assertNotEquals(plan.planId(), scanner.scan(dir, Map.of(OLD, ACCOUNT), true, Set.of()).planId());

        // Passing the first source record's fingerprint marks it as done, so one file counts as
        // already imported and one profile remains.
        MigrationPlan rest = scanner.scan(dir, mapping, true, Set.of(plan.sourceRecords().getFirst().fingerprint()));
        assertEquals(1, rest.alreadyImported());
        assertEquals(1, rest.profiles().size());
        assertNotEquals(plan.planId(), rest.planId());

        write(dir, NEW, "muted: true\n", 2_000);
        assertNotEquals(plan.planId(), scanner.scan(dir, mapping, true, Set.of()).planId());
    }
}
