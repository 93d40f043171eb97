package com.dalleren.herochat.migration;

import static org.junit.jupiter.api.Assertions.*;

import com.dalleren.herochat.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** /ch migrate on the plug-in, over herochat_test on the local MariaDB. */
class YamlMigrationServiceTest {
    static final UUID ACCOUNT = UUID.randomUUID(), PROFILE = UUID.randomUUID(), STRAY = UUID.randomUUID();

    static StandInServer start(Path dir, String scope) throws Exception {
        Path chatters = Files.createDirectories(dir.resolve("plugins/Herochat/chatters"));
        for (UUID id : List.of(ACCOUNT, PROFILE, STRAY)) {
            Files.writeString(chatters.resolve(id + ".yml"), "UUID: " + id + "\nname: Erin\nactiveChannel: global\n"
                    + "muted: false\nignorepms: true\nchannels:\n- global\nignores: []\n");
        }
        Files.writeString(dir.resolve("plugins/Herochat/mapping.properties"), PROFILE + "=" + ACCOUNT + "\n");
        StandInServer server = TestServer.start(dir, Map.of("storage.type", "mysql", "identity.scope", scope,
                "storage.mysql.database", "herochat_test", "storage.mysql.password", "herochat"),
                "AvatarCore-ProfileCore", "AvatarCore-Identity");
        await(server, "Connected to the database");
        update("DELETE FROM herochat_accounts");
        update("DELETE FROM herochat_migration_ledger");
        return server;
    }

    static String await(StandInServer server, String text) {
        for (int i = 0; i < 100 && TestServer.lines(server, text).isEmpty(); i++) server.waitTicks(4);
        return TestServer.lines(server, text).getLast();
    }

    static long update(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/herochat_test",
                "herochat", "herochat")) {
            if (!sql.startsWith("SELECT")) return connection.createStatement().executeUpdate(sql);
            ResultSet rows = connection.createStatement().executeQuery(sql);
            rows.next();
            return rows.getLong(1);
        }
    }

    @Test
    void dryRunExecuteAndStatus(@TempDir Path dir) throws Exception {
        StandInServer server = start(dir, "profile");
        try {
            server.command("console", "ch migrate dry-run ../../mapping.properties");
            assertFalse(TestServer.lines(server, "must be inside Herochat's data folder").isEmpty());
            server.command("console", "ch migrate dry-run mapping.properties");
            String plan = await(server, "Migration plan");
            assertTrue(plan.endsWith(": 2 profiles, 1 accounts, 1 unresolved, 0 legacy conflicts, 0 existing-MySQL conflicts."));
            String id = plan.split(" ")[3].replace(":", "");
            server.command("console", "ch migrate execute " + id + " mapping.properties");
            Path backup = Path.of(await(server, "Backup: ").split("Backup: ")[1]);
            assertTrue(Files.isRegularFile(backup));
            Path quarantine = Path.of(await(server, "Quarantine: ").split("Quarantine: ")[1]);
            assertTrue(Files.isRegularFile(quarantine.resolve(STRAY + ".yml")));
            assertEquals(2, update("SELECT COUNT(*) FROM herochat_profiles"));
            assertEquals(1, update("SELECT COUNT(*) FROM herochat_accounts WHERE ignore_private_messages"));
            server.command("console", "ch migrate status");
            assertTrue(await(server, "Imported sources").contains("Imported sources: 2;"));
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
            update("INSERT INTO herochat_accounts(account_uuid) VALUES ('" + ACCOUNT + "')");
            server.command("console", "ch migrate dry-run");
            String plan = await(server, "Migration plan");
            assertTrue(plan.endsWith("3 profiles, 3 accounts, 0 unresolved, 0 legacy conflicts, 1 existing-MySQL conflicts."), plan);
            server.command("console", "ch migrate execute " + plan.split(" ")[3].replace(":", ""));
            assertTrue(await(server, "execution failed").contains("existing MySQL targets: account:" + ACCOUNT));
            assertEquals(1, update("SELECT COUNT(*) FROM herochat_accounts"));
            assertEquals(0, update("SELECT COUNT(*) FROM herochat_migration_ledger"));
        } finally {
            server.stop();
        }
    }
}
