package com.dalleren.herochat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class ProfileScopeTest {
    @TempDir
    Path dir;
    StandInServer server;

    StandInServer start(Map<String, Object> config, String... standIns) throws Exception {
        Map<String, Object> all = new HashMap<>(config);
        all.put("identity.scope", "profile");
        return server = TestServer.start(dir, all, standIns);
    }

    StandInServer start() throws Exception {
        return start(Map.of(), "AvatarCore-ProfileCore", "AvatarCore-Identity");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void refusesToEnableWithoutProfileCore() throws Exception {
        start(Map.of());
        assertFalse(server.isPluginEnabled("Herochat"));
        assertEquals(1, TestServer.lines(server, "requires the AvatarCore-ProfileCore service").size());
    }

    @Test
    void speaksAsTheActiveProfileWithItsOwnChannels() throws Exception {
        start();
        server.command("console", "ch create Trade");
        Player alice = server.join("Alice");
        server.perm("Alice", "herochat.join.trade", true);
        assertNotNull(Herochat.getChatterManager().getChatter(alice));
        assertEquals(List.of(), TestServer.lines(server, "joined the game"));
        server.profile("Alice", "Korra", false);
        server.command("Alice", "ch join Trade");
        server.chat("Alice", "hello");
        server.waitTicks(2);
        assertEquals(1, TestServer.lines(server, "[Alice] <yellow>Korra joined the game.").size());
        assertTrue(TestServer.lines(server, "hello").getFirst().contains("<hover:show_text:'<gold>Korra</gold><br><gray>Account: Alice"));
        assertEquals(2, Herochat.getChatterManager().getChatter(alice).getChannels().size());
        server.profile("Alice", "Asami", false);
        assertEquals(1, TestServer.lines(server, "[Alice] <yellow>").size());
        assertEquals(List.of("Global"), Herochat.getChatterManager().getChatter(alice).getChannels().stream().map(Channel::getName).toList());
        server.unload("Alice");
        assertNull(Herochat.getChatterManager().getChatter(alice));
    }

    @Test
    void refusesAnUnfinishedCharacter() throws Exception {
        start();
        server.join("Alice");
        server.profile("Alice", "Korra", true);
        assertEquals(1, TestServer.lines(server, "Refused Herochat profile activation for Alice").size());
        assertFalse(server.ready("Alice"));
    }

    @Test
    void readinessFollowsLoadAndUnload() throws Exception {
        start();
        server.join("Alice");
        server.profile("Alice", "Korra", false);
        assertTrue(server.ready("Alice"));
        server.unload("Alice");
        assertFalse(server.ready("Alice"));
    }
}
