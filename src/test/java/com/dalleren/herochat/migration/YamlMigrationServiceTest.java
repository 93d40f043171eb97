/*
 * Runs the migrate subcommand from a started server's console and checks its output lines and the
 * rows it leaves in herochat_test. start seeds three chatter files and a mapping file, boots with
 * MySQL storage under the given identity.scope and empties the accounts and ledger tables. await
 * polls the output for each result, and the plan ID a dry run prints is fed back into execute.
 */
package com.dalleren.herochat.migration;

import static com.dalleren.herochat.TestServer.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.dalleren.herochat.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** /ch migrate on the plug-in, over herochat_test on the local MariaDB. */
class YamlMigrationServiceTest {
    /**
     * Shared by both tests. Only PROFILE is mapped, to ACCOUNT, and STRAY is the file the
     * profile-scope import moves into quarantine.
     */
    static final UUID ACCOUNT = UUID.randomUUID(), PROFILE = UUID.randomUUID(), STRAY = UUID.randomUUID();

    static StandInServer start(Path dir, String scope) throws Exception {
        Path chatters = Files.createDirectories(dir.resolve("plugins/Herochat/chatters"));
        for (UUID id : List.of(ACCOUNT, PROFILE, STRAY)) {
            Files.writeString(chatters.resolve(id + ".yml"), "UUID: " + id + "\nname: Erin\nactiveChannel: global\n"
                    + "muted: false\nignorepms: true\nchannels:\n- global\nignores: []\n");
        }
        // It sits inside the data folder, so the command may name it as mapping.properties;
        // ../../mapping.properties points outside that folder and is refused.
        Files.writeString(dir.resolve("plugins/Herochat/mapping.properties"), PROFILE + "=" + ACCOUNT + "\n");
        StandInServer server = TestServer.start(dir, Map.of("storage.type", "mysql", "identity.scope", scope,
                "storage.mysql.database", "herochat_test", "storage.mysql.password", "herochat"),
                "AvatarCore-ProfileCore", "AvatarCore-Identity");
        await(server, "Connected to the database");
        // Rows from an earlier run would show up as existing-MySQL conflicts or as imported
        // sources, so both tables are emptied before each test.
        sql("DELETE FROM herochat_accounts");
        sql("DELETE FROM herochat_migration_ledger");
        return server;
    }

    /** The last output line holding the text, once there is one. */
    static String await(StandInServer server, String text) throws Exception {
        // The lines are read again after the wait and the last one is taken, so the newest of
        // several matching lines wins.
        TestServer.await(server, () -> !TestServer.lines(server, text).isEmpty());
        return TestServer.lines(server, text).getLast();
    }

    @Test
    void dryRunExecuteAndStatus(@TempDir Path dir) throws Exception {
        StandInServer server = start(dir, "profile");
        try {
            // Checked without await, so the refusal must already be printed by the time command
            // returns.
            server.command("console", "ch migrate dry-run ../../mapping.properties");
            assertFalse(TestServer.lines(server, "must be inside Herochat's data folder").isEmpty());
            server.command("console", "ch migrate dry-run mapping.properties");
            String plan = await(server, "Migration plan");
            assertTrue(plan.endsWith(": 2 profiles, 1 accounts, 1 unresolved, 0 legacy conflicts, 0 existing-MySQL conflicts."));
            // The plan ID is the fourth space-separated word, with its trailing colon stripped.
            String id = plan.split(" ")[3].replace(":", "");
            server.command("console", "ch migrate execute " + id + " mapping.properties");
            Path backup = Path.of(await(server, "Backup: ").split("Backup: ")[1]);
            assertTrue(Files.isRegularFile(backup));
            Path quarantine = Path.of(await(server, "Quarantine: ").split("Quarantine: ")[1]);
            assertTrue(Files.isRegularFile(quarantine.resolve(STRAY + ".yml")));
            assertEquals("2", sql("SELECT COUNT(*) FROM herochat_profiles"));
            assertEquals("1", sql("SELECT COUNT(*) FROM herochat_accounts WHERE ignore_private_messages"));
            server.command("console", "ch migrate status");
            assertTrue(await(server, "Imported sources").contains("Imported sources: 2;"));
            // A plan ID is good for one import: once that import has run, the same ID fails the
            // plan check.
            server.command("console", "ch migrate execute " + id + " mapping.properties");
            assertTrue(await(server, "execution failed").contains("Plan ID changed"));
        } finally {
            server.stop();
        }
    }

    @Test
    void existingRowsAbortTheImport(@TempDir Path dir) throws Exception {
        StandInServer server = start(dir, "account");
        try {
            sql("INSERT INTO herochat_accounts(account_uuid) VALUES (?)", ACCOUNT);
            server.command("console", "ch migrate dry-run");
            String plan = await(server, "Migration plan");
            assertTrue(plan.endsWith("3 profiles, 3 accounts, 0 unresolved, 0 legacy conflicts, 1 existing-MySQL conflicts."), plan);
            server.command("console", "ch migrate execute " + plan.split(" ")[3].replace(":", ""));
            assertTrue(await(server, "execution failed").contains("existing MySQL targets: account:" + ACCOUNT));
            // The conflict aborts the whole import. Only the pre-inserted row stays, and nothing
            // reaches the ledger.
            assertEquals("1", sql("SELECT COUNT(*) FROM herochat_accounts"));
            assertEquals("0", sql("SELECT COUNT(*) FROM herochat_migration_ledger"));
        } finally {
            server.stop();
        }
    }
}
