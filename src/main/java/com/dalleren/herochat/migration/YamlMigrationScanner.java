/*
 * Walks a directory for .yml chatter files, parses each with a restricted SnakeYAML loader, and
 * turns the files whose SHA-256 fingerprint is not yet imported into a MigrationPlan. Each file's
 * profile UUID is resolved to an account. Files sharing an account are merged by taking the newest
 * file's settings, with each differing value logged as a conflict, and their ignore lists are
 * unioned after resolving each ignored UUID. Per profile, the newest file supplies name and
 * channels. A plan id hashes the mode flag, the pending fingerprints and the mappings, so
 * identical inputs give an identical id, and the class keeps no state between calls.
 */
package com.dalleren.herochat.migration;

import com.dalleren.herochat.persist.AccountState;
import com.dalleren.herochat.persist.ChatterData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Parses legacy chatter YAML files with a safe loader and builds a migration plan. */
public final class YamlMigrationScanner {

    /**
     * Ties in modification time are broken by the normalized absolute path, so the pick is
     * deterministic. For example, equal times for /d/a.yml and /d/b.yml make b.yml the maximum.
     */
    private static final Comparator<LegacyChatterRecord> NEWEST = Comparator
            .comparing(LegacyChatterRecord::modifiedAt)
            .thenComparing(record -> record.source().toAbsolutePath().normalize().toString());

    /**
     * mappings and importedFingerprints are both read on every call, including planId, so neither
     * may be null. One malformed file aborts the whole scan with an IOException or an
     * IllegalArgumentException.
     */
    public MigrationPlan scan(
            Path chatterDirectory,
            Map<UUID, UUID> mappings,
            boolean mmoProfilesEnabled,
            Set<String> importedFingerprints
    ) throws IOException {
        List<LegacyChatterRecord> all = readAll(chatterDirectory);
        // Already imported files are only counted; they are left out of the plan and the plan id.
        // Because the fingerprint hashes raw bytes, any edit to a file makes it pending again.
        int alreadyImported = (int) all.stream().filter(record -> importedFingerprints.contains(record.fingerprint())).count();
        List<LegacyChatterRecord> pending = all.stream().filter(record -> !importedFingerprints.contains(record.fingerprint())).toList();

        List<MigrationPlan.Unresolved> unresolved = new ArrayList<>();
        Map<UUID, List<LegacyChatterRecord>> byAccount = new HashMap<>();
        Map<UUID, UUID> ownerAccounts = new HashMap<>();
        List<MigrationPlan.ResolvedSource> resolvedSources = new ArrayList<>();
        // First pass: resolve each pending file's owner and group the files by account, recording
        // unresolved owners instead of failing.
        for (LegacyChatterRecord record : pending) {
            UUID account = resolve(record.profileUuid(), mappings, mmoProfilesEnabled);
            if (account == null) {
                unresolved.add(new MigrationPlan.Unresolved(record.source().toString(), "profile-owner", record.profileUuid(), "No official account mapping"));
                continue;
            }
            // ownerAccounts also serves as the set of resolved profiles for the second pass.
            // Several files of one profile resolve to the same account, so overwriting is
            // harmless.
            ownerAccounts.put(record.profileUuid(), account);
            resolvedSources.add(new MigrationPlan.ResolvedSource(
                    record.fingerprint(),
                    record.source().toString(),
                    record.profileUuid(),
                    account,
                    record.modifiedAt().toEpochMilli()
            ));
            byAccount.computeIfAbsent(account, ignored -> new ArrayList<>()).add(record);
        }

        List<MigrationPlan.ProfileImport> profiles = new ArrayList<>();
        Map<UUID, LegacyChatterRecord> newestProfile = new HashMap<>();
        for (LegacyChatterRecord record : pending) {
            if (!ownerAccounts.containsKey(record.profileUuid())) {
                continue;
            }
            // Keeps the newest file per resolved profile, and on a NEWEST tie the existing entry
            // stays.
            newestProfile.merge(record.profileUuid(), record, (left, right) -> NEWEST.compare(left, right) >= 0 ? left : right);
        }
        // Sorting by UUID string makes the profile list order stable despite HashMap iteration.
        newestProfile.values().stream().sorted(Comparator.comparing(record -> record.profileUuid().toString()))
                .forEach(profile -> profiles.add(new MigrationPlan.ProfileImport(
                        profile.profileUuid(),
                        ownerAccounts.get(profile.profileUuid()),
                        profile.name(),
                        profile.joinedChannels(),
                        profile.modifiedAt().toEpochMilli(),
                        profile.fingerprint(),
                        profile.source().toString()
                )));

        List<MigrationPlan.AccountImport> accounts = new ArrayList<>();
        List<MigrationPlan.LegacyConflict> conflicts = new ArrayList<>();
        // Accounts are processed in UUID order so the accounts and conflicts lists come out the
        // same on every run.
        for (Map.Entry<UUID, List<LegacyChatterRecord>> entry : byAccount.entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            UUID accountUuid = entry.getKey();
            List<LegacyChatterRecord> records = entry.getValue();
            // orElseThrow cannot fire because each account list received at least one record in
            // the first pass.
            LegacyChatterRecord selected = records.stream().max(NEWEST).orElseThrow();
            // String.valueOf turns a missing active channel into the text "null", so a file
            // without one against a file with one counts as a conflict.
            recordConflict(accountUuid, "active-channel", records, record -> String.valueOf(record.activeChannel()), String.valueOf(selected.activeChannel()), selected, conflicts);
            recordConflict(accountUuid, "muted", records, record -> Boolean.toString(record.muted()), Boolean.toString(selected.muted()), selected, conflicts);
            recordConflict(accountUuid, "ignore-private-messages", records,
                    record -> Boolean.toString(record.ignorePrivateMessages()),
                    Boolean.toString(selected.ignorePrivateMessages()), selected, conflicts);

            // Ignores are unioned over all of the account's files, not taken from the selected
            // one. An unresolvable ignored UUID is reported once per file that lists it and then
            // dropped.
            Set<UUID> ignoredAccounts = new HashSet<>();
            for (LegacyChatterRecord record : records) {
                for (UUID legacyIgnored : record.ignoredUuids()) {
                    UUID ignoredAccount = resolve(legacyIgnored, mappings, mmoProfilesEnabled);
                    if (ignoredAccount == null) {
                        unresolved.add(new MigrationPlan.Unresolved(record.source().toString(), "ignored-account", legacyIgnored,
                                "No official account mapping for ignored UUID"));
                        continue;
                    }
                    ignoredAccounts.add(ignoredAccount);
                }
            }
            accounts.add(new MigrationPlan.AccountImport(accountUuid, new AccountState(
                    selected.activeChannel(),
                    selected.muted(),
                    selected.ignorePrivateMessages(),
                    ignoredAccounts
            )));
        }

        String planId = planId(pending, mappings, mmoProfilesEnabled);
        return new MigrationPlan(planId, pending, resolvedSources, profiles, accounts, unresolved, conflicts, alreadyImported);
    }

    /**
     * Without MMO profiles each UUID is its own account. With them, a mapped profile becomes its
     * account, a UUID that appears as a mapped account stands for itself, and anything else is
     * null. For example, with {P→A}, P gives A, A gives A, and X gives null.
     */
    private static UUID resolve(UUID uuid, Map<UUID, UUID> mappings, boolean mmo) {
        if (!mmo) {
            return uuid;
        }
        UUID mapped = mappings.get(uuid);
        if (mapped != null) {
            return mapped;
        }
        // containsValue scans every mapping, and it runs once per unmapped file owner and once per
        // unmapped ignored UUID.
        return mappings.containsValue(uuid) ? uuid : null;
    }

    private static void recordConflict(
            UUID account,
            String field,
            List<LegacyChatterRecord> records,
            Function<LegacyChatterRecord, String> value,
            String selected,
            LegacyChatterRecord selectedRecord,
            List<MigrationPlan.LegacyConflict> conflicts
    ) {
        // The TreeSet deduplicates and sorts, so a conflict is recorded only for two or more
        // distinct values. For example, muted values false, true, false give [false, true].
        Set<String> values = records.stream().map(value).collect(Collectors.toCollection(TreeSet::new));
        if (values.size() > 1) {
            conflicts.add(new MigrationPlan.LegacyConflict(account, field, new ArrayList<>(values), selected, selectedRecord.source().toString()));
        }
    }

    private static List<LegacyChatterRecord> readAll(Path directory) throws IOException {
        // A missing path or a plain file yields no records rather than an error.
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        // The walk is recursive, and the try block closes the directory stream. The suffix match
        // ignores case, so ".YML" is read but ".yaml" is not. Sorting fixes the record order for
        // every later step.
        try (Stream<Path> paths = Files.walk(directory)) {
            List<Path> files = paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".yml"))
                    .sorted()
                    .toList();
            List<LegacyChatterRecord> records = new ArrayList<>();
            for (Path file : files) {
                records.add(read(file));
            }
            return records;
        }
    }

    private static LegacyChatterRecord read(Path file) throws IOException {
        // Duplicate keys are rejected, alias expansion is capped at 10, and input is capped at
        // 1,000,000 code points. SafeConstructor builds only plain maps, lists and scalars instead
        // of arbitrary classes.
        LoaderOptions options = new LoaderOptions();
        options.setAllowDuplicateKeys(false);
        options.setMaxAliasesForCollections(10);
        options.setCodePointLimit(1_000_000);
        Object loaded;
        try (InputStream input = Files.newInputStream(file)) {
            loaded = new Yaml(new SafeConstructor(options)).load(input);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid chatter YAML " + file + ": " + exception.getMessage(), exception);
        }
        // An empty file loads as null and also fails this check.
        if (!(loaded instanceof Map<?, ?> raw)) {
            throw new IOException("Chatter YAML must be a mapping: " + file);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        // Keys are converted to strings so non-string YAML keys can still be looked up by name.
        raw.forEach((key, value) -> map.put(String.valueOf(key), value));
        // A missing or blank UUID raises IOException, but a malformed one raises
        // IllegalArgumentException from parseUuid.
        UUID profile = parseUuid(required(map, "UUID", file), file);
        // Without a name, the file name up to its first underscore or its extension is used, e.g.
        // "Steve_1.yml" and "Steve.yml" give "Steve".
        String name = String.valueOf(map.getOrDefault("name",
                file.getFileName().toString().replaceFirst("(?i)\\.yml$", "").split("_")[0]));
        // A missing or explicit null channel stays null instead of becoming the text "null".
        String active = map.get("activeChannel") == null ? null : String.valueOf(map.get("activeChannel"));
        // parseBoolean is true only for "true" in any case, so any other value, such as 1, counts
        // as false.
        boolean muted = Boolean.parseBoolean(String.valueOf(map.getOrDefault("muted", false)));
        boolean ignorePms = Boolean.parseBoolean(String.valueOf(map.getOrDefault("ignorepms", false)));
        // A non-list value gives no channels, and channel ids that normalize to the same id
        // collapse into one entry.
        Set<String> channels = strings(map.get("channels")).stream().map(ChatterData::normalizeChannelId)
                .collect(Collectors.toCollection(TreeSet::new));
        // Ignores are kept sorted by string form. A bad entry throws IllegalArgumentException
        // unwrapped, which aborts the scan.
        Set<UUID> ignores = strings(map.get("ignores")).stream().map(value -> parseUuid(value, file))
                .collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(UUID::toString))));
        // The fingerprint covers the exact file bytes, so whitespace-only edits change it too.
        byte[] bytes = Files.readAllBytes(file);
        return new LegacyChatterRecord(
                file.toAbsolutePath().normalize(),
                sha256(bytes),
                Files.getLastModifiedTime(file).toInstant(),
                profile,
                name,
                active,
                muted,
                ignorePms,
                channels,
                ignores
        );
    }

    private static String required(Map<String, Object> map, String key, Path file) throws IOException {
        Object value = map.get(key);
        // A value that prints as blank, such as an empty string, counts as missing.
        if (value == null || String.valueOf(value).isBlank()) {
            throw new IOException("Missing " + key + " in " + file);
        }
        return String.valueOf(value);
    }

    private static List<String> strings(Object value) {
        // Only YAML sequences arrive as Iterable. A scalar or mapping gives an empty list, and
        // null items are skipped.
        if (value instanceof Iterable<?> iterable) {
            List<String> result = new ArrayList<>();
            for (Object item : iterable) {
                if (item != null) {
                    result.add(String.valueOf(item));
                }
            }
            return result;
        }
        return List.of();
    }

    private static UUID parseUuid(String value, Path file) {
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid UUID in " + file + ": " + value, exception);
        }
    }

    /**
     * Pending fingerprints are sorted, so file order does not change the id. Mappings are hashed
     * even when MMO is off. Only the first 16 hex characters are kept, which is 64 bits of the
     * digest.
     */
    private static String planId(List<LegacyChatterRecord> records, Map<UUID, UUID> mappings, boolean mmo) {
        StringBuilder input = new StringBuilder(Boolean.toString(mmo));
        records.stream().map(LegacyChatterRecord::fingerprint).sorted().forEach(input::append);
        mappings.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> input.append(entry.getKey()).append(entry.getValue()));
        return sha256(input.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    private static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() gives lowercase hex, so each fingerprint is 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
