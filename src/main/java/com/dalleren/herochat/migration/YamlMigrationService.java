/*
 * Moves chatter records kept as files under the data directory's "chatters" folder into MySQL
 * tables, in two phases. A dry run loads the identity mapping file, reads the import ledger's
 * fingerprints, has the scanner build a plan, looks up which planned account and profile UUIDs
 * already exist, and writes a text report. Execute repeats that analysis and demands the same plan
 * ID, then zips a backup, copies unresolved sources into a quarantine folder, and inserts
 * accounts, profiles and ledger rows in one transaction. Every public call runs on the
 * repository's migration executor and uses its migration data source, wrapping checked failures in
 * RuntimeException.
 */
package com.dalleren.herochat.migration;

import com.dalleren.herochat.persist.MySqlChatterRepository;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class YamlMigrationService {
    /**
     * Pattern runs down to milliseconds in UTC, so backup and report names made within the same
     * second still differ; two made in the same millisecond would collide, and CREATE_NEW then
     * throws instead of overwriting.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")
            .withZone(ZoneOffset.UTC);
    private final MySqlChatterRepository repository;
    private final Path dataDirectory;
    private final Path chatterDirectory;
    private final boolean mmoProfilesEnabled;
    private final YamlMigrationScanner scanner = new YamlMigrationScanner();

    public YamlMigrationService(MySqlChatterRepository repository, Path dataDirectory, boolean mmoProfilesEnabled) {
        this.repository = repository;
        // Stored absolute and normalized because createQuarantine compares source paths,
        // normalized the same way, against chatterDirectory with startsWith.
        this.dataDirectory = dataDirectory.toAbsolutePath().normalize();
        this.chatterDirectory = this.dataDirectory.resolve("chatters");
        this.mmoProfilesEnabled = mmoProfilesEnabled;
    }

    /**
     * Writes nothing to the database; the result carries only the plan, conflicts and report path,
     * with executed false. The plan ID reported here is what execute expects back.
     */
    public CompletionStage<MigrationResult> dryRun(Path mappingFile) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                MigrationResult result = analyze(mappingFile);
                Path report = writeReport(result, "dry-run");
                return new MigrationResult(result.plan(), result.targetConflicts(), report, null, null, false);
            } catch (IOException | SQLException exception) {
                throw new RuntimeException("Migration dry-run failed: " + exception.getMessage(), exception);
            }
        }, repository.migrationExecutor());
    }

    public CompletionStage<MigrationResult> execute(String expectedPlanId, Path mappingFile) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                MigrationResult analysis = analyze(mappingFile);
                // The analysis is recomputed from the current files, mapping and ledger, so a plan
                // that differs from the dry run stops here, before any backup, quarantine or row
                // is written.
                if (!analysis.plan().planId().equals(expectedPlanId)) {
                    throw new IllegalArgumentException(
                            "Plan ID changed; run dry-run again (current " + analysis.plan().planId() + ")");
                }
                // This unlocked check fails fast before the backup is made; importPlan repeats it
                // under row locks inside the transaction.
                if (!analysis.targetConflicts().isEmpty()) {
                    throw new MigrationTargetConflictException("Migration aborted: existing MySQL targets: "
                            + String.join(", ", analysis.targetConflicts()));
                }
                // Backup and quarantine are made before the import, so they exist even if the
                // transaction rolls back, and the backup path is stored in every ledger row.
                Path backup = createBackup(mappingFile);
                Path quarantine = createQuarantine(analysis.plan());
                importPlan(analysis.plan(), backup);
                // Built without a report path first because writeReport needs the executed flag
                // and the backup and quarantine paths, then rebuilt with the report it returns.
                MigrationResult executed = new MigrationResult(
                        analysis.plan(), List.of(), null, backup, quarantine, true);
                Path report = writeReport(executed, "execute");
                return new MigrationResult(executed.plan(), List.of(), report, backup, quarantine, true);
            } catch (IOException | SQLException exception) {
                throw new RuntimeException("Migration execution failed: " + exception.getMessage(), exception);
            }
        }, repository.migrationExecutor());
    }

    public CompletionStage<String> status() {
        return CompletableFuture.supplyAsync(() -> {
            try (var connection = repository.migrationDataSource().getConnection();
                    var statement = connection.prepareStatement(
                            "SELECT COUNT(*), MAX(imported_at) FROM herochat_migration_ledger");
                    var result = statement.executeQuery()) {
                // An aggregate query with no GROUP BY returns exactly one row, so next() is not
                // checked; on an empty ledger COUNT is 0 and MAX is null, shown as "never".
                result.next();
                var last = result.getTimestamp(2);
                return "Imported sources: " + result.getLong(1) + "; last import: "
                        + (last == null ? "never" : last.toInstant());
            } catch (SQLException exception) {
                throw new RuntimeException("Migration status failed: " + exception.getMessage(), exception);
            }
        }, repository.migrationExecutor());
    }

    /**
     * Order matters: the ledger fingerprints go into the scan so already imported sources can be
     * told apart, and conflicts can only be checked once the plan lists its target UUIDs.
     */
    private MigrationResult analyze(Path mappingFile) throws IOException, SQLException {
        Map<UUID, UUID> mappings = IdentityMappingFile.load(mappingFile);
        Set<String> imported = ledgerFingerprints();
        MigrationPlan plan = scanner.scan(chatterDirectory, mappings, mmoProfilesEnabled, imported);
        List<String> conflicts = targetConflicts(plan);
        return new MigrationResult(plan, conflicts, null, null, null, false);
    }

    /**
     * Reads every source_fingerprint into a set, so repeated values collapse to one entry.
     */
    private Set<String> ledgerFingerprints() throws SQLException {
        Set<String> result = new HashSet<>();
        try (var connection = repository.migrationDataSource().getConnection();
                var statement = connection
                        .prepareStatement("SELECT source_fingerprint FROM herochat_migration_ledger");
                var rows = statement.executeQuery()) {
            while (rows.next()) {
                result.add(rows.getString(1));
            }
        }
        return result;
    }

    /**
     * Each hit is labelled "account:" or "profile:", so a UUID present in both tables yields two
     * entries; distinct drops repeats when the plan lists a UUID twice, and sorting keeps report
     * order stable. Example: existing profile P and account A give ["account:A", "profile:P"].
     */
    private List<String> targetConflicts(MigrationPlan plan) throws SQLException {
        List<String> result = new ArrayList<>();
        try (var connection = repository.migrationDataSource().getConnection()) {
            try (var account = connection
                    .prepareStatement("SELECT 1 FROM herochat_accounts WHERE account_uuid=?")) {
                for (MigrationPlan.AccountImport item : plan.accounts()) {
                    account.setString(1, item.accountUuid().toString());
                    try (var row = account.executeQuery()) {
                        if (row.next()) {
                            result.add("account:" + item.accountUuid());
                        }
                    }
                }
            }
            try (var profile = connection
                    .prepareStatement("SELECT 1 FROM herochat_profiles WHERE profile_uuid=?")) {
                for (MigrationPlan.ProfileImport item : plan.profiles()) {
                    profile.setString(1, item.profileUuid().toString());
                    try (var row = profile.executeQuery()) {
                        if (row.next()) {
                            result.add("profile:" + item.profileUuid());
                        }
                    }
                }
            }
        }
        return result.stream().distinct().sorted().toList();
    }

    /**
     * The zip holds every regular file under the chatter directory plus the mapping file, so the
     * import can be traced back to its inputs.
     */
    private Path createBackup(Path mappingFile) throws IOException {
        Path backupDirectory = dataDirectory.resolve("migration").resolve("backups");
        Files.createDirectories(backupDirectory);
        Path backup = backupDirectory.resolve("chatters-" + STAMP.format(Instant.now()) + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(
                backup, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {
            // With no chatter directory the archive still gets created, holding at most the
            // mapping entry.
            if (Files.isDirectory(chatterDirectory)) {
                try (Stream<Path> files = Files.walk(chatterDirectory)) {
                    // Sorted so entry order is the same on each run for the same files.
                    for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                        // Entry names are relative and use forward slashes, e.g. a file at
                        // sub\a.yml under the chatter directory on Windows becomes
                        // "chatters/sub/a.yml".
                        String entryName = "chatters/" + chatterDirectory.relativize(file)
                                .toString().replace('\\', '/');
                        zip.putNextEntry(new ZipEntry(entryName));
                        Files.copy(file, zip);
                        zip.closeEntry();
                    }
                }
            }
            // Only the file name is kept, under "mapping/", so the mapping's directory is not
            // stored in the archive.
            if (mappingFile != null) {
                zip.putNextEntry(new ZipEntry("mapping/" + mappingFile.getFileName()));
                Files.copy(mappingFile, zip);
                zip.closeEntry();
            }
        }
        return backup;
    }

    /**
     * Returns null when the plan has nothing unresolved, so neither folder nor manifest is made
     * and the report omits the quarantine line.
     */
    private Path createQuarantine(MigrationPlan plan) throws IOException {
        if (plan.unresolved().isEmpty()) {
            return null;
        }
        // One folder per plan ID, so a rerun of the same plan reuses it.
        Path quarantine = dataDirectory.resolve("migration").resolve("quarantine").resolve(plan.planId());
        Files.createDirectories(quarantine);
        Set<String> copied = new HashSet<>();
        for (MigrationPlan.Unresolved unresolved : plan.unresolved()) {
            Path source = Path.of(unresolved.sourcePath()).toAbsolutePath().normalize();
            // Skips sources outside the chatter directory, anything that is not a regular file,
            // and paths already copied, since HashSet.add returns false on a duplicate.
            if (!source.startsWith(chatterDirectory)
                    || !Files.isRegularFile(source)
                    || !copied.add(source.toString())) {
                continue;
            }
            Path relative = chatterDirectory.relativize(source);
            Path target = quarantine.resolve(relative).normalize();
            // Checks that the normalized target still lies inside the quarantine folder before
            // anything is copied there.
            if (!target.startsWith(quarantine)) {
                throw new IOException("Unsafe quarantine path: " + source);
            }
            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING lets a rerun into the same plan folder overwrite earlier copies
            // instead of failing.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
        // The manifest lists every unresolved entry via its toString, including those skipped
        // above; TRUNCATE_EXISTING replaces an earlier manifest.
        Path manifest = quarantine.resolve("unresolved.txt");
        try (BufferedWriter writer = Files.newBufferedWriter(
                manifest, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            for (MigrationPlan.Unresolved unresolved : plan.unresolved()) {
                writer.write(unresolved + System.lineSeparator());
            }
        }
        return quarantine;
    }

    private void importPlan(MigrationPlan plan, Path backup) throws SQLException {
        try (var connection = repository.migrationDataSource().getConnection()) {
            // Autocommit off makes the conflict check, all inserts and the ledger rows one unit:
            // either the whole plan is stored or none of it.
            connection.setAutoCommit(false);
            try {
                // FOR UPDATE locks any existing matching rows, closing the gap between the
                // unlocked analysis and the inserts.
                if (!targetConflictsInTransaction(connection, plan).isEmpty()) {
                    throw new MigrationTargetConflictException(
                            "Migration aborted because a target appeared after dry-run");
                }
                insertAccounts(connection, plan);
                insertProfiles(connection, plan);
                insertLedger(connection, plan, backup);
                connection.commit();
            } catch (RuntimeException | SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                // Runs after both commit and rollback, restoring the connection's default mode.
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Returns bare UUID strings without the account:/profile: prefixes; the caller only checks
     * whether the list is empty.
     */
    private static List<String> targetConflictsInTransaction(Connection connection, MigrationPlan plan)
            throws SQLException {
        List<String> conflicts = new ArrayList<>();
        try (PreparedStatement account = connection.prepareStatement(
                "SELECT account_uuid FROM herochat_accounts WHERE account_uuid=? FOR UPDATE")) {
            for (MigrationPlan.AccountImport item : plan.accounts()) {
                account.setString(1, item.accountUuid().toString());
                try (ResultSet row = account.executeQuery()) {
                    if (row.next()) {
                        conflicts.add(row.getString(1));
                    }
                }
            }
        }
        try (PreparedStatement profile = connection.prepareStatement(
                "SELECT profile_uuid FROM herochat_profiles WHERE profile_uuid=? FOR UPDATE")) {
            for (MigrationPlan.ProfileImport item : plan.profiles()) {
                profile.setString(1, item.profileUuid().toString());
                try (ResultSet row = profile.executeQuery()) {
                    if (row.next()) {
                        conflicts.add(row.getString(1));
                    }
                }
            }
        }
        return conflicts;
    }

    /**
     * Every account starts at revision 1, and its ignore rows are batched alongside it.
     */
    private static void insertAccounts(Connection connection, MigrationPlan plan) throws SQLException {
        try (var account = connection.prepareStatement("""
                INSERT INTO herochat_accounts(account_uuid, active_channel, muted, ignore_private_messages, revision)
                VALUES (?,?,?,?,1)
                """);
                var ignore = connection.prepareStatement(
                        "INSERT INTO herochat_account_ignores(owner_account_uuid, ignored_account_uuid) VALUES (?,?)")) {
            for (MigrationPlan.AccountImport item : plan.accounts()) {
                account.setString(1, item.accountUuid().toString());
                account.setString(2, item.state().activeChannelPreference());
                account.setBoolean(3, item.state().muted());
                account.setBoolean(4, item.state().ignoringPrivateMessages());
                account.addBatch();
                for (UUID ignored : item.state().ignoredAccountUuids()) {
                    ignore.setString(1, item.accountUuid().toString());
                    ignore.setString(2, ignored.toString());
                    ignore.addBatch();
                }
            }
            // The account batch runs before the ignore batch, so owner rows are inserted before
            // the rows that name them.
            account.executeBatch();
            ignore.executeBatch();
        }
    }

    /**
     * Called after insertAccounts, so the account each profile names was inserted earlier in the
     * same transaction; each profile starts at revision 1.
     */
    private static void insertProfiles(Connection connection, MigrationPlan plan) throws SQLException {
        try (var profile = connection.prepareStatement("""
                INSERT INTO herochat_profiles(profile_uuid, account_uuid, last_known_name, revision) VALUES (?,?,?,1)
                """);
                var channel = connection.prepareStatement(
                        "INSERT INTO herochat_profile_channels(profile_uuid, channel_id) VALUES (?,?)")) {
            for (MigrationPlan.ProfileImport item : plan.profiles()) {
                profile.setString(1, item.profileUuid().toString());
                profile.setString(2, item.accountUuid().toString());
                profile.setString(3, item.name());
                profile.addBatch();
                for (String channelId : item.joinedChannels()) {
                    channel.setString(1, item.profileUuid().toString());
                    channel.setString(2, channelId);
                    channel.addBatch();
                }
            }
            profile.executeBatch();
            // Channel rows run after their profile rows, mirroring the account and ignore order.
            channel.executeBatch();
        }
    }

    /**
     * One ledger row per resolved source; its fingerprint is what ledgerFingerprints reads back,
     * letting the next analysis recognise the source as imported.
     */
    private static void insertLedger(Connection connection, MigrationPlan plan, Path backup) throws SQLException {
        try (var ledger = connection.prepareStatement("""
                INSERT INTO herochat_migration_ledger(source_fingerprint, source_path, profile_uuid, account_uuid,
                  source_modified_at, backup_path) VALUES (?,?,?,?,?,?)
                """)) {
            for (MigrationPlan.ResolvedSource source : plan.resolvedSources()) {
                ledger.setString(1, source.fingerprint());
                ledger.setString(2, source.sourcePath());
                ledger.setString(3, source.profileUuid().toString());
                ledger.setString(4, source.accountUuid().toString());
                // Epoch milliseconds become a SQL timestamp, e.g. 1500 becomes an instant one and
                // a half seconds after the epoch.
                ledger.setTimestamp(5, Timestamp.from(Instant.ofEpochMilli(source.sourceModifiedEpochMillis())));
                // Every row of this run records the same backup zip path.
                ledger.setString(6, backup.toString());
                ledger.addBatch();
            }
            ledger.executeBatch();
        }
    }

    /**
     * Writes key=value lines: counts first, then one detail line per unresolved item, legacy
     * conflict, target conflict, profile and account.
     */
    private Path writeReport(MigrationResult result, String operation) throws IOException {
        Path reports = dataDirectory.resolve("migration").resolve("reports");
        Files.createDirectories(reports);
        // Name combines operation, UTC stamp and plan ID, e.g. "dry-run-<stamp>-<planId>.txt";
        // CREATE_NEW throws rather than overwrite a same-named report.
        Path report = reports.resolve(operation + "-" + STAMP.format(Instant.now())
                + "-" + result.plan().planId() + ".txt");
        try (BufferedWriter out = Files.newBufferedWriter(report, StandardOpenOption.CREATE_NEW)) {
            MigrationPlan plan = result.plan();
            out.write("operation=" + operation + "\nplan_id=" + plan.planId() + "\nexecuted=" + result.executed());
            out.write("\nsource_records=" + plan.sourceRecords().size());
            out.write("\nalready_imported=" + plan.alreadyImported());
            out.write("\nresolved_profiles=" + plan.profiles().size());
            out.write("\nresolved_accounts=" + plan.accounts().size());
            out.write("\nunresolved=" + plan.unresolved().size());
            out.write("\nlegacy_conflicts=" + plan.legacyConflicts().size());
            out.write("\ntarget_conflicts=" + result.targetConflicts().size());
            // Backup and quarantine lines appear only when set, so dry-run reports never have them
            // and execute reports lack quarantine when nothing was unresolved.
            if (result.backupPath() != null) out.write("\nbackup=" + result.backupPath());
            if (result.quarantinePath() != null) out.write("\nquarantine=" + result.quarantinePath());
            for (MigrationPlan.Unresolved item : plan.unresolved()) {
                out.write("\nunresolved_item=" + item);
            }
            for (MigrationPlan.LegacyConflict item : plan.legacyConflicts()) {
                out.write("\nlegacy_conflict=" + item);
            }
            for (String item : result.targetConflicts()) {
                out.write("\ntarget_conflict=" + item);
            }
            for (MigrationPlan.ProfileImport item : plan.profiles()) {
                out.write("\nprofile_ownership=" + item.profileUuid() + "->" + item.accountUuid()
                        + ";channels=" + item.joinedChannels());
            }
            for (MigrationPlan.AccountImport item : plan.accounts()) {
                out.write("\naccount_state=" + item.accountUuid()
                        + ";active=" + item.state().activeChannelPreference()
                        + ";muted=" + item.state().muted()
                        + ";ignore_pms=" + item.state().ignoringPrivateMessages()
                        + ";ignores=" + item.state().ignoredAccountUuids());
            }
            // Lines are written with a leading newline, so this closes the last one.
            out.write("\n");
        }
        return report;
    }
}
