/*
 * MySQL-backed ChatterRepository that builds a Hikari connection pool, migrates the schema in its
 * constructor and runs every JDBC call on the supplied executor. Loads read four tables into a
 * ChatterData. A save is a single transaction: it creates missing rows, bumps the account and
 * profile revisions only if they still match the caller's copy, and rewrites the ignore and
 * channel sets in full. A shared health state moves between HEALTHY and DEGRADED as operations
 * succeed or fail, and an in-flight counter lets flush wait for submitted work. Once close sets
 * CLOSED, the state never changes again.
 */
package com.dalleren.herochat.persist;

import com.dalleren.herochat.identity.PlayerIdentity;
import com.dalleren.herochat.libs.hikari.HikariConfig;
import com.dalleren.herochat.libs.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

public final class MySqlChatterRepository implements ChatterRepository {
    private final HikariDataSource dataSource;
    private final ExecutorService executor;
    /**
     * Set to HEALTHY or UNAVAILABLE by the constructor, switched between HEALTHY and DEGRADED by
     * tasks through markHealth, and set to CLOSED by close.
     */
    private final AtomicReference<RepositoryHealth> health = new AtomicReference<>(RepositoryHealth.STARTING);
    /**
     * Number of tasks from submit whose futures have not completed; flush polls it, and flush's
     * own polling task is not counted.
     */
    private final AtomicInteger inFlight = new AtomicInteger();

    /**
     * Blocks the caller while the pool starts and the migration runs; a migration failure closes
     * the pool and throws, so no half-built repository is returned.
     */
    public MySqlChatterRepository(MySqlSettings settings, ExecutorService executor) {
        this.executor = executor;
        HikariConfig config = new HikariConfig();
        config.setPoolName("Herochat-MySQL");
        config.setJdbcUrl(settings.jdbcUrl());
        config.setUsername(settings.username());
        config.setPassword(settings.password());
        config.setMaximumPoolSize(settings.maximumPoolSize());
        config.setMinimumIdle(settings.minimumIdle());
        config.setConnectionTimeout(settings.connectionTimeout().toMillis());
        // Caps validation at 5 seconds: a 30-second connection timeout gives 5000 ms, a 2-second
        // one gives 2000 ms.
        config.setValidationTimeout(Math.min(5_000, settings.connectionTimeout().toMillis()));
        // Makes pool creation fail if no first connection is made within the connection timeout.
        config.setInitializationFailTimeout(settings.connectionTimeout().toMillis());
        dataSource = new HikariDataSource(config);
        try {
            DatabaseMigrator.migrate(dataSource);
            health.set(RepositoryHealth.HEALTHY);
        } catch (SQLException exception) {
            health.set(RepositoryHealth.UNAVAILABLE);
            dataSource.close();
            throw new StorageUnavailableException("Could not initialize Herochat's MySQL schema", exception);
        }
    }

    @Override
    public CompletionStage<ChatterData> load(PlayerIdentity identity, String lastKnownName) {
        // Loads need HEALTHY, so a DEGRADED store rejects reads at once while saves still run,
        // until a save or checkHealth succeeds again.
        if (health.get() != RepositoryHealth.HEALTHY) {
            return CompletableFuture.failedFuture(new StorageUnavailableException("Storage is not healthy"));
        }
        return submit(() -> {
            try (Connection connection = dataSource.getConnection()) {
                // IdentityMappingException is not a SQLException, so it fails the future without
                // changing health.
                ChatterData result = read(connection, identity, lastKnownName);
                markHealth(RepositoryHealth.HEALTHY);
                return result;
            } catch (SQLException exception) {
                markHealth(RepositoryHealth.DEGRADED);
                throw new StorageUnavailableException("Could not load Herochat settings", exception);
            }
        });
    }

    @Override
    public CompletionStage<ChatterData> save(ChatterData data) {
        // Saves are accepted in every state but CLOSED, so writes are still attempted while the
        // store is degraded.
        if (health.get() == RepositoryHealth.CLOSED) {
            return CompletableFuture.failedFuture(new StorageUnavailableException("Storage is closed"));
        }
        return submit(() -> saveBlocking(data));
    }

    /**
     * Runs on the executor; all six steps share one transaction, so a save built from stale
     * revisions writes nothing at all.
     */
    private ChatterData saveBlocking(ChatterData data) {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // Rows are created first so the conditional updates have a row to match. Example:
                // a first save with both revisions 0 inserts rows at revision 0, updates them to 1
                // and returns revisions 1 and 1.
                insertAccountIfMissing(connection, data.identity().accountUuid());
                insertProfileIfMissing(connection, data);
                long accountRevision = updateAccount(connection, data);
                long profileRevision = updateProfile(connection, data);
                replaceIgnores(connection, data);
                replaceChannels(connection, data);
                connection.commit();
                markHealth(RepositoryHealth.HEALTHY);
                return data.withRevisions(accountRevision, profileRevision);
            } catch (RuntimeException | SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                // Runs before try-with-resources closes the connection, so it goes back to the
                // pool in autocommit mode.
                connection.setAutoCommit(true);
            }
        } catch (OptimisticConflictException exception) {
            throw exception;
        } catch (SQLException exception) {
            markHealth(RepositoryHealth.DEGRADED);
            throw new StorageUnavailableException("Could not save Herochat settings", exception);
        }
    }

    /**
     * The four queries run as separate statements; missing rows fall back to defaults (no channel,
     * not muted, mention sounds on, revision 0), so a new player gets data equal to
     * ChatterData.empty without any write.
     */
    private static ChatterData read(Connection connection, PlayerIdentity identity, String name) throws SQLException {
        String active = null;
        boolean muted = false;
        boolean ignorePms = false;
        boolean mentionSounds = true;
        long accountRevision = 0;
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT active_channel, muted, ignore_private_messages, mention_sounds_enabled, revision "
                + "FROM herochat_accounts WHERE account_uuid=?"
        )) {
            statement.setString(1, identity.accountUuid().toString());
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    active = result.getString(1);
                    muted = result.getBoolean(2);
                    ignorePms = result.getBoolean(3);
                    mentionSounds = result.getBoolean(4);
                    accountRevision = result.getLong(5);
                }
            }
        }
        long profileRevision = 0;
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT account_uuid, revision FROM herochat_profiles WHERE profile_uuid=?"
        )) {
            statement.setString(1, identity.profileUuid().toString());
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    // A profile already stored under another account is rejected rather than
                    // reassigned.
                    UUID storedAccount = UUID.fromString(result.getString(1));
                    if (!storedAccount.equals(identity.accountUuid())) {
                        throw new IdentityMappingException("Profile is already mapped to a different account");
                    }
                    profileRevision = result.getLong(2);
                }
            }
        }
        // Channel ids are normalized again by the ChatterData constructor.
        Set<String> channels = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT channel_id FROM herochat_profile_channels WHERE profile_uuid=?"
        )) {
            statement.setString(1, identity.profileUuid().toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    channels.add(result.getString(1));
                }
            }
        }
        Set<UUID> ignores = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT ignored_account_uuid FROM herochat_account_ignores WHERE owner_account_uuid=?"
        )) {
            statement.setString(1, identity.accountUuid().toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    ignores.add(UUID.fromString(result.getString(1)));
                }
            }
        }
        // The revisions read here are the ones the next save must still match.
        return new ChatterData(identity, name, active, muted, ignorePms, mentionSounds, ignores, channels,
            accountRevision, profileRevision);
    }

    /**
     * INSERT IGNORE leaves an existing row and its revision untouched.
     */
    private static void insertAccountIfMissing(Connection connection, UUID accountUuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT IGNORE INTO herochat_accounts(account_uuid) VALUES (?)"
        )) {
            statement.setString(1, accountUuid.toString());
            statement.executeUpdate();
        }
    }

    /**
     * An existing profile keeps its stored account; if that differs, updateProfile's account_uuid
     * condition matches no row and the save fails as a conflict.
     */
    private static void insertProfileIfMissing(Connection connection, ChatterData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT IGNORE INTO herochat_profiles(profile_uuid, account_uuid, last_known_name) VALUES (?,?,?)"
        )) {
            statement.setString(1, data.identity().profileUuid().toString());
            statement.setString(2, data.identity().accountUuid().toString());
            statement.setString(3, data.lastKnownName());
            statement.executeUpdate();
        }
    }

    /**
     * Compare-and-set on the revision: exactly one row must change. Example: data loaded at
     * revision 4 updates only while the row is still 4, leaves it at 5 and returns 5; if another
     * save already moved it to 5, no row matches and the transaction rolls back.
     */
    private static long updateAccount(Connection connection, ChatterData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
            UPDATE herochat_accounts SET active_channel=?, muted=?, ignore_private_messages=?,
            mention_sounds_enabled=?, revision=revision+1
            WHERE account_uuid=? AND revision=?
            """)) {
            statement.setString(1, data.activeChannelPreference());
            statement.setBoolean(2, data.muted());
            statement.setBoolean(3, data.ignoringPrivateMessages());
            statement.setBoolean(4, data.mentionSoundsEnabled());
            statement.setString(5, data.identity().accountUuid().toString());
            statement.setLong(6, data.accountRevision());
            if (statement.executeUpdate() != 1) {
                throw new OptimisticConflictException("Account state changed while it was being saved");
            }
        }
        return data.accountRevision() + 1;
    }

    /**
     * Same check as updateAccount for the profile, which also requires the stored account to match
     * and refreshes last_known_name.
     */
    private static long updateProfile(Connection connection, ChatterData data) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
            UPDATE herochat_profiles SET last_known_name=?, revision=revision+1
            WHERE profile_uuid=? AND account_uuid=? AND revision=?
            """)) {
            statement.setString(1, data.lastKnownName());
            statement.setString(2, data.identity().profileUuid().toString());
            statement.setString(3, data.identity().accountUuid().toString());
            statement.setLong(4, data.profileRevision());
            if (statement.executeUpdate() != 1) {
                throw new OptimisticConflictException("Profile state changed while it was being saved");
            }
        }
        return data.profileRevision() + 1;
    }

    /**
     * Delete-then-insert rewrites the whole ignore set inside the save's transaction; an empty set
     * leaves the account with no rows.
     */
    private static void replaceIgnores(Connection connection, ChatterData data) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM herochat_account_ignores WHERE owner_account_uuid=?"
        )) {
            delete.setString(1, data.identity().accountUuid().toString());
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO herochat_account_ignores(owner_account_uuid, ignored_account_uuid) VALUES (?,?)"
        )) {
            for (UUID ignored : data.ignoredAccountUuids()) {
                insert.setString(1, data.identity().accountUuid().toString());
                insert.setString(2, ignored.toString());
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Same full rewrite for the profile's channels; the values are already lower-cased by
     * ChatterData.
     */
    private static void replaceChannels(Connection connection, ChatterData data) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM herochat_profile_channels WHERE profile_uuid=?"
        )) {
            delete.setString(1, data.identity().profileUuid().toString());
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO herochat_profile_channels(profile_uuid, channel_id) VALUES (?,?)"
        )) {
            for (String channel : data.joinedProfileChannels()) {
                insert.setString(1, data.identity().profileUuid().toString());
                insert.setString(2, channel);
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Polls every 10 ms on the executor until no submitted task is still running, and fails with
     * StorageUnavailableException once the timeout passes; tasks submitted during the wait are
     * waited for too.
     */
    @Override
    public CompletionStage<Void> flush(Duration timeout) {
        // Nothing is running, so the stage completes at once without using the executor.
        if (inFlight.get() == 0) return CompletableFuture.completedFuture(null);
        // The deadline is fixed before scheduling, so time spent waiting in the executor queue
        // counts toward the timeout; a negative timeout counts as zero.
        long deadline = System.nanoTime() + Math.max(0L, timeout.toNanos());
        return CompletableFuture.runAsync(() -> {
            while (inFlight.get() > 0) {
                if (System.nanoTime() >= deadline) {
                    throw new StorageUnavailableException("Timed out waiting for JDBC operations to finish");
                }
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10L));
            }
        }, executor);
    }

    @Override
    public CompletionStage<Boolean> checkHealth() {
        // After close the executor is shut down, so false is returned without submitting anything.
        if (health.get() == RepositoryHealth.CLOSED) return CompletableFuture.completedFuture(false);
        return submit(() -> {
            try (Connection connection = dataSource.getConnection()) {
                // Waits at most 2 seconds; the result alone sets HEALTHY or DEGRADED, which is how
                // loads become possible again after a failure.
                boolean valid = connection.isValid(2);
                markHealth(valid ? RepositoryHealth.HEALTHY : RepositoryHealth.DEGRADED);
                return valid;
            } catch (SQLException exception) {
                markHealth(RepositoryHealth.DEGRADED);
                return false;
            }
        });
    }

    /**
     * Counts the task before scheduling and uncounts it when its future completes, whether it
     * succeeded or failed; if the executor rejects the task, for example after shutdown, the count
     * is undone and a failed stage is returned.
     */
    private <T> CompletionStage<T> submit(Supplier<T> operation) {
        inFlight.incrementAndGet();
        try {
            return CompletableFuture.supplyAsync(operation, executor)
                .whenComplete((ignored, failure) -> inFlight.decrementAndGet());
        } catch (RuntimeException exception) {
            inFlight.decrementAndGet();
            return CompletableFuture.failedFuture(exception);
        }
    }

    /** A task that ends after close leaves the store CLOSED. */
    private void markHealth(RepositoryHealth state) {
        // CLOSED is never overwritten, so a late success or failure cannot reopen a closed store.
        health.getAndUpdate(current -> current == RepositoryHealth.CLOSED ? current : state);
    }

    /**
     * Exposes the pool and executor to other code; close shuts down both.
     */
    public HikariDataSource migrationDataSource() {
        return dataSource;
    }

    public ExecutorService migrationExecutor() {
        return executor;
    }

    @Override
    public RepositoryHealth health() {
        return health.get();
    }

    @Override
    public int queuedWrites() {
        // Saves go straight to the executor with no separate queue, so 0 is reported.
        return 0;
    }

    @Override
    public void close() {
        // getAndSet makes close idempotent: only the first call shuts things down, and CLOSED also
        // makes load, save and checkHealth refuse new work.
        if (health.getAndSet(RepositoryHealth.CLOSED) == RepositoryHealth.CLOSED) {
            return;
        }
        // Submitted tasks get up to 10 seconds before being interrupted, and the pool is closed
        // only afterwards so those tasks still have connections.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag, then forces the shutdown so the pool can still be
            // closed.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
        dataSource.close();
    }
}
