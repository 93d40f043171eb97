/*
 * Exercises MySqlChatterRepository against herochat_test: schema creation that can run twice, a
 * save/load round trip guarded by revision numbers, and refusal of a profile that another account
 * claims. Each test builds a repository on a three-thread pool and empties herochat_accounts
 * first. Results are joined, so failures arrive as CompletionException and the tests check their
 * cause.
 */
package com.dalleren.herochat.persist;

import static com.dalleren.herochat.TestServer.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.dalleren.herochat.identity.PlayerIdentity;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Against herochat_test on the local MariaDB. */
class MySqlChatterRepositoryTest {
    private MySqlChatterRepository repository;

    @BeforeEach
    void open() throws SQLException {
        repository = new MySqlChatterRepository(new MySqlSettings("127.0.0.1", 3306, "herochat_test", "herochat",
                "herochat", "disabled", 4, 0, Duration.ofSeconds(5)), Executors.newFixedThreadPool(3));
        sql("DELETE FROM herochat_accounts");
    }

    @AfterEach
    void close() {
        repository.close();
    }

    @Test
    void migratorCreatesTheSchemaAndRunsAgain() throws SQLException {
        // Drops the six tables so the migrator must create the schema from nothing; after the
        // second call each version from 1 to 4 must still appear only once.
        sql("DROP TABLE herochat_profile_channels, herochat_account_ignores, herochat_profiles, herochat_accounts,"
                + " herochat_migration_ledger, herochat_schema_version");
        DatabaseMigrator.migrate(repository.migrationDataSource());
        DatabaseMigrator.migrate(repository.migrationDataSource());
        assertEquals("1,2,3,4", sql("SELECT GROUP_CONCAT(version ORDER BY version) FROM herochat_schema_version"));
        // These inserts show that the new tables accept rows, including a 32-character
        // last_known_name.
        sql("INSERT INTO herochat_accounts(account_uuid) VALUES ('a')");
        sql("INSERT INTO herochat_profiles(profile_uuid, account_uuid, last_known_name) VALUES ('p', 'a', '"
                + "x".repeat(32) + "')");
    }

    @Test
    void savesLoadsAndRefusesStaleRevisions() {
        PlayerIdentity identity = new PlayerIdentity(UUID.randomUUID(), UUID.randomUUID());
        ChatterData empty = repository.load(identity, "Alice").toCompletableFuture().join();
        assertEquals(ChatterData.empty(identity, "Alice"), empty);
        UUID ignored = UUID.randomUUID();
        ChatterData data = new ChatterData(identity, "Alice", "Trade", true, true, false, Set.of(ignored),
                Set.of("global", "trade"), 0, 0);
        ChatterData saved = repository.save(data).toCompletableFuture().join();
        // Saving moves both revision counters from 0 to 1, and a fresh load gives back exactly the
        // returned data.
        assertEquals(data.withRevisions(1, 1), saved);
        assertEquals(saved, repository.load(identity, "Alice").toCompletableFuture().join());

        // The same data still carries revisions 0 and 0 while the stored row is at 1 and 1, so
        // this save is refused.
        CompletionException stale = assertThrows(CompletionException.class,
                () -> repository.save(data).toCompletableFuture().join());
        assertInstanceOf(OptimisticConflictException.class, stale.getCause());

        // Built with the current revisions 1 and 1, so the save goes through; its null and empty
        // sets come back from load unchanged at revisions 2 and 2.
        ChatterData cleared = new ChatterData(identity, "Alice", null, false, false, Set.of(), Set.of(), 1, 1);
        assertEquals(cleared.withRevisions(2, 2), repository.save(cleared).toCompletableFuture().join());
        assertEquals(cleared.withRevisions(2, 2), repository.load(identity, "Alice").toCompletableFuture().join());
    }

    @Test
    void profileOfAnotherAccountIsRefused() {
        PlayerIdentity owner = new PlayerIdentity(UUID.randomUUID(), UUID.randomUUID());
        repository.save(ChatterData.empty(owner, "Alice")).toCompletableFuture().join();
        // A new account that claims the owner's profile UUID is refused on load, whatever name it
        // gives.
        CompletionException refused = assertThrows(CompletionException.class, () -> repository
                .load(new PlayerIdentity(UUID.randomUUID(), owner.profileUuid()), "Mallory").toCompletableFuture().join());
        assertInstanceOf(IdentityMappingException.class, refused.getCause());
    }
}
