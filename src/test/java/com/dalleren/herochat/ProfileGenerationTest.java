/*
 * Drives ChatterManager directly with a loader that hands back an unfinished future for each
 * request, so the test decides when and in which order each load completes. Four profile
 * selections and one unload are issued for one player, then the loads are completed newest first
 * with ticks between them. Only the last selection may produce the live chatter, and readiness is
 * reported for that profile alone.
 */
package com.dalleren.herochat;

import static org.junit.jupiter.api.Assertions.*;

import com.dalleren.herochat.identity.PlayerIdentity;
import com.dalleren.herochat.persist.ChatterData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class ProfileGenerationTest {

    /** A load that a newer selection (same or other profile) or an unload overtook is dropped. */
    @Test
    void staleLoadsAreDropped(@TempDir Path dir) throws Exception {
        StandInServer server = TestServer.start(dir, Map.of());
        try {
            Player alice = server.join("Alice");
            List<CompletableFuture<ChatterData>> loads = new ArrayList<>();
            List<PlayerIdentity> loaded = new ArrayList<>();
            // The loader records each identity and its future in call order, so loaded.get(i) is
            // the identity behind loads.get(i).
            ChatterManager manager = new ChatterManager(new YamlChatterStorage(dir.resolve("c").toFile()), (identity, name) -> {
                loaded.add(identity);
                loads.add(new CompletableFuture<>());
                return loads.getLast();
            });
            UUID account = alice.getUniqueId(), korra = UUID.randomUUID(), asami = UUID.randomUUID();
            PlayerIdentity asKorra = new PlayerIdentity(account, korra), asAsami = new PlayerIdentity(account, asami);

            CompletableFuture<Chatter> unloaded = manager.onProfileSelected(alice, asKorra);
            // The unload overtakes the first Korra load.
            manager.onProfileUnloaded(alice, korra);
            CompletableFuture<Chatter> overtaken = manager.onProfileSelected(alice, asKorra);
            // Selecting the same profile again still overtakes the earlier load; only the newest
            // request counts.
            CompletableFuture<Chatter> korraLoad = manager.onProfileSelected(alice, asKorra);
            CompletableFuture<Chatter> asamiLoad = manager.onProfileSelected(alice, asAsami);
            // Completing newest first lets older loads finish after the winner, so a stale result
            // must not replace it.
            for (int i = loads.size() - 1; i >= 0; i--) {
                loads.get(i).complete(ChatterData.empty(loaded.get(i), "Alice"));
                server.waitTicks(2);
            }
            for (CompletableFuture<Chatter> stale : List.of(unloaded, overtaken, korraLoad)) {
                // Overtaken selections leave their futures incomplete rather than completing or
                // failing them.
                assertFalse(stale.isDone());
            }
            assertSame(asamiLoad.join(), manager.getChatter(alice));
            assertTrue(manager.readiness(account, asami));
            assertFalse(manager.readiness(account, korra));
        } finally {
            server.stop();
        }
    }
}
