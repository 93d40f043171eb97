/*
 * Checks that chatter settings persist to a local database through the plug-in's storage layer,
 * including while the database cannot be reached. start points the plug-in at a given port with a
 * retry queue of a given capacity and window. On port 3306 it waits for the connection log line,
 * while a port from freePort has no listener, so writes queue. account reads one row back as
 * comma-joined columns such as trade,0,0,0. One test later puts a byte-copying relay on the dead
 * port so the queue can drain into the real database.
 */
package com.dalleren.herochat;

import static com.dalleren.herochat.TestServer.await;
import static com.dalleren.herochat.TestServer.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.time.Duration;
import java.util.concurrent.Executors;

import com.dalleren.herochat.persist.MySqlChatterRepository;
import com.dalleren.herochat.persist.MySqlSettings;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Chatter settings in herochat_test on the local MariaDB, through the plug-in. */
class DatabaseChatterStorageTest {
    /**
     * These ids are fixed by name, so they match the rows the same players write across restarts.
     */
    static final UUID ALICE = StandInServer.offlineId("Alice"), BOB = StandInServer.offlineId("Bob");

    /**
     * capacity and window feed storage.retry.capacity and storage.retry.window-seconds. The
     * one-second connection timeout keeps attempts on a dead port short.
     */
    static StandInServer start(Path dir, int port, int capacity, int window) throws Exception {
        StandInServer server = TestServer.start(dir, Map.of("storage.type", "mysql", "storage.mysql.port", port,
                "storage.mysql.database", "herochat_test", "storage.mysql.password", "herochat",
                "storage.mysql.connection-timeout-ms", 1000, "storage.retry.capacity", capacity,
                "storage.retry.window-seconds", window), "LuckPerms");
        // Only the real database port is waited on; with a dead port no connection line ever
        // appears.
        if (port == 3306) await(server, () -> !TestServer.lines(server, "Connected to the database").isEmpty());
        return server;
    }

    @BeforeEach
    void clean() throws SQLException {
        // The repository is opened and closed at once; only its construction runs against the
        // database here.
        new MySqlChatterRepository(new MySqlSettings("127.0.0.1", 3306, "herochat_test", "herochat", "herochat",
                "DISABLED", 1, 0, Duration.ofSeconds(5)), Executors.newFixedThreadPool(2)).close();
        // Empties the account rows so rows from earlier runs cannot satisfy the waits below.
        sql("DELETE FROM herochat_accounts");
    }

    /** A port nothing listens on. */
    static int freePort() throws IOException {
        // Binding port 0 lets the system pick an unused port. The port is released when the socket
        // closes, so later connects find no listener.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /**
     * The columns come back comma-joined: channel, muted, ignoring PMs, mention sounds. For
     * example, trade,0,0,0 means Trade is focused and all three flags are off. The result is null
     * when the account has no row.
     */
    static String account(UUID account) throws SQLException {
        return sql("SELECT active_channel, muted, ignore_private_messages, mention_sounds_enabled FROM herochat_accounts"
                + " WHERE account_uuid=?", account);
    }

    static StandardChatter chatter(UUID player) {
        return (StandardChatter) Herochat.getChatterManager().getChatter(player);
    }

    @Test
    void settingsAreStoredAndRestored(@TempDir Path dir) throws Exception {
        StandInServer server = start(dir, 3306, 1000, 300);
        try {
            server.op("Alice");
            server.join("Alice");
            server.join("Bob");
            await(server, () -> chatter(ALICE) != null && chatter(BOB) != null);
            server.command("Alice", "ch create Trade");
            server.command("Alice", "ch focus Trade");
            server.command("Alice", "ch mute Bob");
            server.command("Alice", "ignore Bob");
            server.command("Alice", "ch mentions off");
            server.quit("Alice");
            // Alice's row shows Trade focused with mention sounds off, while Bob's own row records
            // the mute Alice put on him.
            await(server, () -> "trade,0,0,0".equals(account(ALICE)) && "1".equals(sql(
                    "SELECT muted FROM herochat_accounts WHERE account_uuid=?", BOB)));
            assertEquals(BOB.toString(), sql("SELECT ignored_account_uuid FROM herochat_account_ignores"));
            // The schema has been brought up to version 4.
            assertEquals("4", sql("SELECT MAX(version) FROM herochat_schema_version"));
            server.stop();

            // A second server on the same database restores focus, the ignore, sounds off and
            // Bob's mute.
            server = start(dir, 3306, 1000, 300);
            server.join("Alice");
            server.join("Bob");
            await(server, () -> chatter(ALICE) != null && chatter(BOB) != null);
            assertEquals("Trade", chatter(ALICE).getActiveChannel().getName());
            assertTrue(chatter(ALICE).isIgnoring(BOB));
            assertFalse(chatter(ALICE).isMentionSoundsEnabled());
            assertTrue(chatter(BOB).isMuted());
            // A new player's first save keeps the channels it autojoined.
            UUID carol = StandInServer.offlineId("Carol");
            server.perm("Carol", "herochat.autojoin.trade", true);
            server.join("Carol");
            await(server, () -> chatter(carol) != null);
            server.command("Carol", "ch mentions off");
            await(server, () -> account(carol) != null);
            // Carol's first save, triggered by the mentions change, already writes two channel
            // rows, Trade included.
            assertEquals("2", sql("SELECT COUNT(*) FROM herochat_profile_channels WHERE profile_uuid=?", carol));
        } finally {
            server.stop();
        }
    }

    @Test
    void conflictReloadsAndAppliesTheChangeAgain(@TempDir Path dir) throws Exception {
        StandInServer server = start(dir, 3306, 1000, 300);
        try {
            server.join("Alice");
            await(server, () -> chatter(ALICE) != null);
            server.command("Alice", "ch mentions off");
            // Mention sounds are now off and no channel is focused in the row.
            await(server, () -> "null,0,0,0".equals(account(ALICE)));
            // This raises the stored revision behind the plug-in's back. The next save meets a
            // conflict and must reload, keeping muted=1, then apply ignorepm on top, which gives
            // null,1,1,0.
            sql("UPDATE herochat_accounts SET muted=1, revision=revision+1 WHERE account_uuid=?", ALICE);
            server.command("Alice", "ignorepm");
            await(server, () -> "null,1,1,0".equals(account(ALICE)));
        } finally {
            server.stop();
        }
    }

    @Test
    void changesWaitForTheDatabase(@TempDir Path dir) throws Exception {
        // The dead port makes every change queue. Later, a relay on that port forwards to the real
        // database so the queue can drain.
        int port = freePort();
        StandInServer server = start(dir, port, 1000, 300);
        try (ServerSocket proxy = new ServerSocket()) {
            server.join("Alice");
            server.join("Bob");
            await(server, () -> chatter(ALICE) != null);
            server.chat("Alice", "hello");
            // Chat keeps working while storage is down.
            await(server, () -> !TestServer.lines(server, "[Bob]").stream().filter(l -> l.contains("hello")).toList().isEmpty());
            for (String change : new String[] {"ch mentions off", "ignorepm", "ignore Bob", "ch focus Global"}) {
                server.command("Alice", change);
                // Bob mirrors each change with the names swapped, so both accounts queue four
                // changes, including ignoring each other.
                server.command("Bob", change.replace("Bob", "Alice"));
            }
            // Nothing has reached the database yet.
            assertNull(account(ALICE));
            // Reuse-address lets the relay bind the port that freePort just released.
            proxy.setReuseAddress(true);
            proxy.bind(new java.net.InetSocketAddress("127.0.0.1", port));
            // Each accepted connection is paired with a new connection to 3306, and bytes are
            // copied both ways on virtual threads. Closing the proxy socket at the end of the try
            // makes accept throw, which ends the loop.
            Thread.startVirtualThread(() -> {
                try {
                    while (true) {
                        Socket client = proxy.accept(), database = new Socket("127.0.0.1", 3306);
                        Thread.startVirtualThread(() -> copy(client, database));
                        Thread.startVirtualThread(() -> copy(database, client));
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            // Each account's queued changes reach its row one after another, none refused on a conflict.
            await(server, () -> "global,0,1,0".equals(account(ALICE)) && "global,0,1,0".equals(account(BOB))
                    && "2".equals(sql("SELECT COUNT(*) FROM herochat_account_ignores")));
            assertEquals(List.of(), TestServer.lines(server, "could not be saved"));
            // Once the storage is ready the chatters reload, and the join is not announced again.
            await(server, () -> Herochat.getMigrationService() != null);
            server.waitTicks(10);
            assertEquals(1, TestServer.lines(server, "[Alice] <yellow>Alice joined the game.").size());
        } finally {
            server.stop();
        }
    }

    /**
     * try-with-resources closes both sockets when one direction ends, which also makes the copy
     * running the other way fail and stop.
     */
    static void copy(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
            // either side closed
        }
    }

    @Test
    void queuedChangesAreBoundedAndExpire(@TempDir Path dir) throws Exception {
        // Capacity 2 with a one-second window on a dead port.
        StandInServer server = start(dir, freePort(), 2, 1);
        try {
            server.join("Alice");
            await(server, () -> chatter(ALICE) != null);
            server.command("Alice", "ch mentions off");
            server.command("Alice", "ignorepm");
            server.command("Alice", "ch mentions on");
            // The first two changes fill the queue. The third is refused with one notice and is
            // not applied, so mention sounds stay off while ignorepm holds.
            assertEquals(1, TestServer.lines(server, "cannot be saved right now").size());
            assertTrue(chatter(ALICE).isIgnoringPms());
            assertFalse(chatter(ALICE).isMentionSoundsEnabled());
            // With a one-second window, both queued changes expire, logging one line each.
            await(server, () -> TestServer.lines(server, "could not be saved: Deferred Herochat write expired").size() == 2);
        } finally {
            server.stop();
        }
    }
}
