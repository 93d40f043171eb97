/*
 * Runs the plug-in with identity.scope set to profile, where chat speaks as a selected character
 * profile rather than as the account. start merges that key into any config and keeps the server
 * in a field for the AfterEach stop. The no-argument start also loads the two profile plug-ins
 * this mode needs. Tests select profiles with server.profile and drop them with server.unload.
 * They check enabling, readiness, per-profile channels and name hovers, and, with the database,
 * which settings are kept per account and which per profile.
 */
package com.dalleren.herochat;

import static com.dalleren.herochat.TestServer.await;
import static com.dalleren.herochat.TestServer.sql;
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
        // The config is copied into a HashMap because Map.of is immutable and the scope key must
        // be added to it.
        Map<String, Object> all = new HashMap<>(config);
        all.put("identity.scope", "profile");
        return server = TestServer.start(dir, all, standIns);
    }

    StandInServer start() throws Exception {
        return start(Map.of(), "AvatarCore-ProfileCore", "AvatarCore-Identity");
    }

    void startWithDatabase() throws Exception {
        start(Map.of("storage.type", "mysql", "storage.mysql.database", "herochat_test",
                "storage.mysql.password", "herochat"), "AvatarCore-ProfileCore", "AvatarCore-Identity");
        await(server, () -> !TestServer.lines(server, "Connected to the database").isEmpty());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void refusesToEnableWithoutProfileCore() throws Exception {
        // Without the profile service, the plug-in must stay disabled and log the reason once.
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
        // The account gets a chatter at login, but no join is announced until a profile is chosen.
        assertNotNull(Herochat.getChatterManager().getChatter(alice));
        assertEquals(List.of(), TestServer.lines(server, "joined the game"));
        server.profile("Alice", "Korra", false);
        server.command("Alice", "ch join Trade");
        server.chat("Alice", "hello");
        server.waitTicks(2);
        // The join is announced under the profile name.
        assertEquals(1, TestServer.lines(server, "[Alice] <yellow>Korra joined the game.").size());
        // The hover names the profile first and the account below it.
        assertTrue(TestServer.lines(server, "hello").getFirst().contains("<hover:show_text:'<gold>Korra</gold><br><gray>Account: Alice"));
        // Korra holds Global plus the Trade she joined.
        assertEquals(2, Herochat.getChatterManager().getChatter(alice).getChannels().size());
        server.profile("Alice", "Asami", false);
        // Switching to Asami adds no second announcement, and she has only her own channel,
        // Global.
        assertEquals(1, TestServer.lines(server, "[Alice] <yellow>").size());
        assertEquals(List.of("Global"), Herochat.getChatterManager().getChatter(alice).getChannels().stream().map(Channel::getName).toList());
        server.unload("Alice");
        assertNull(Herochat.getChatterManager().getChatter(alice));
    }

    @Test
    void refusesAnUnfinishedCharacter() throws Exception {
        start();
        server.join("Alice");
        // true marks the profile as unfinished, so activation is refused with a log line and the
        // player never becomes ready.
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

    @Test
    void databaseKeepsProfileChannelsApartFromAccountSettings() throws Exception {
        startWithDatabase();
        // Clearing account rows means the mention setting read after restart can only come from
        // this run.
        sql("DELETE FROM herochat_accounts");
        server.command("console", "ch create Trade");
        Player alice = server.join("Alice");
        server.perm("Alice", "herochat.join.trade", true);
        String korra = server.profile("Alice", "Korra", false).profileId().toString();
        await(server, () -> Herochat.getChatterManager().getChatter(alice) != null);
        server.command("Alice", "ch join Trade");
        server.command("Alice", "ch mentions off");
        // Mention sounds land on the account row, while the channel list lands on Korra's profile
        // rows as global,trade.
        await(server, () -> "0".equals(sql("SELECT mention_sounds_enabled FROM herochat_accounts WHERE account_uuid=?", alice.getUniqueId()))
                && "global,trade".equals(sql("SELECT GROUP_CONCAT(channel_id ORDER BY channel_id)"
                + " FROM herochat_profile_channels WHERE profile_uuid=?", korra)));
        server.stop();

        startWithDatabase();
        Player back = server.join("Alice");
        server.profile("Alice", "Asami", false);
        await(server, () -> Herochat.getChatterManager().getChatter(back) != null);
        // Asami inherits the account's sounds-off setting but has only one channel of her own.
        assertFalse(Herochat.getChatterManager().getChatter(back).isMentionSoundsEnabled());
        assertEquals(1, Herochat.getChatterManager().getChatter(back).getChannels().size());
        server.unload("Alice");
        // Going back to Korra restores both of her stored channels.
        server.profile("Alice", "Korra", false);
        await(server, () -> Herochat.getChatterManager().getChatter(back) != null
                && Herochat.getChatterManager().getChatter(back).getChannels().size() == 2);
    }
}
