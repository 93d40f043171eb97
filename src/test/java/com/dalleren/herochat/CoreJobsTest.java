/*
 * Runs the plug-in's main jobs end to end on a StandInServer, then reads the server's captured
 * output lines to see who received what. Each test starts its own server through TestServer.start
 * with extra config keys and, where needed, extra plug-ins. Chatters are looked up through
 * Herochat's static chatter manager. The receivers helper reduces matching lines to their
 * recipient prefix so delivery can be compared as a list.
 */
package com.dalleren.herochat;

import static org.junit.jupiter.api.Assertions.*;

import com.caltevik.herochat.HerochatAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** The core jobs of the plug-in on the stand-in server, one test a job. */
class CoreJobsTest {
    /**
     * The directory is fresh for each test, so one test's channel files and saved settings never
     * reach another.
     */
    @TempDir
    Path dir;
    StandInServer server;

    /**
     * This stops whichever server the test assigned last; the restart test reassigns the field, so
     * only its second server is stopped here.
     */
    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * This returns null once the player has quit, which the quit check relies on.
     */
    static Chatter chatter(Player player) {
        return Herochat.getChatterManager().getChatter(player);
    }

    /**
     * Keeps each matching line up to its first closing bracket. For example, "[Bob]
     * <dark_green>[L] ...: near" gives "[Bob]", so recipients can be compared in order.
     */
    List<String> receivers(String text) {
        return TestServer.lines(server, text).stream().map(line -> line.substring(0, line.indexOf(']') + 1)).toList();
    }

    /**
     * A setting changed before stop must still be there after a full restart in the same folder,
     * and stopping must log no exception.
     */
    @Test
    void stopSavesAndRestartKeepsSettings() throws Exception {
        server = TestServer.start(dir, Map.of());
        // Starting writes the default channel's file before any player joins.
        assertTrue(Files.isRegularFile(dir.resolve("plugins/Herochat/channels/Global.yml")));
        chatter(server.join("Alice")).setMentionSoundsEnabled(false, true);
        server.stop();
        assertEquals(List.of(), TestServer.lines(server, "Exception"));
        server = TestServer.start(dir, Map.of());
        assertFalse(chatter(server.join("Alice")).isMentionSoundsEnabled());
    }

    @Test
    void joinAnnouncesNoticesRemindsAndQuitCleansUp() throws Exception {
        // The reminder delay of 20 ticks is below the 25 ticks waited after rejoining, so the
        // reminder is due exactly once.
        server = TestServer.start(dir, Map.of("account-linking.reminder.enabled", true, "account-linking.reminder.delay-ticks", 20));
        Player alice = server.join("Alice");
        chatter(alice).setIgnoringPms(true, true);
        // Quitting drops both the chatter and its membership in the default channel.
        server.quit("Alice");
        assertNull(chatter(alice));
        assertTrue(Herochat.getChannelManager().getDefaultChannel().getMembers().isEmpty());
        server.join("Alice");
        server.waitTicks(25);
        // Across both joins, exactly one join announcement reaches Alice and one reaches the
        // console.
        assertEquals(List.of("[Alice]", "[console]"), receivers("<yellow>Alice joined the game."));
        // The PM-ignore setting made before the quit comes back on rejoin and is announced once.
        assertEquals(1, TestServer.lines(server, "[Alice] <gray>You are ignoring all private messages.").size());
        assertEquals(1, TestServer.lines(server, "[Alice] <aqua>Link your Discord account").size());
    }

    /**
     * Bob at x=5 is inside the distance of 10 and Carol at x=50 is outside it. Dave is in another
     * world, and cross-world is off. The [Herochat] entry is the server log copy.
     */
    @Test
    void channelChatReachesMembersInRangeAndRefusesMutes() throws Exception {
        server = TestServer.start(dir, Map.of(), "AvatarCore-Moderation");
        StandardChannel local = new StandardChannel("Local", "L");
        local.setDistance(10);
        local.setCrossWorld(false);
        Herochat.getChannelManager().addChannel(local);
        for (String name : List.of("Alice", "Bob", "Carol", "Dave")) chatter(server.join(name)).addChannel(local, false, false);
        server.move("Bob", 5, 64, 0);
        server.move("Carol", 50, 64, 0);
        server.world("Dave", "nether");
        server.perm("Alice", "herochat.speak.local", true);
        Chatter alice = chatter(server.getPlayerExact("Alice"));
        alice.setActiveChannel(local, false, false);
        server.chat("Alice", "near");
        assertEquals(List.of("[Alice]", "[Bob]", "[Herochat]"), receivers(": near"));
        // The second receiver line is Bob's; its name hover starts with the speaker's name in
        // gold.
        assertTrue(TestServer.lines(server, ": near").get(1).contains("<hover:show_text:'<gold>Alice</gold>"));
        assertEquals(1, TestServer.lines(server, "INFO: [Local] Alice: near").size());
        // Distance 0 lifts the range limit but not the world check, so Carol now hears the message
        // and Dave still does not.
        local.setDistance(0);
        server.chat("Alice", "far");
        assertEquals(List.of("[Alice]", "[Bob]", "[Carol]", "[Herochat]"), receivers(": far"));
        // There are two kinds of mute: Alice's channel mute on her chatter, and a server-side mute
        // flag for Bob. Each blocks the message entirely and gets its own notice.
        alice.setMuted(true, false);
        server.chat("Alice", "quiet");
        server.muted("Bob", true);
        server.chat("Bob", "quiet");
        assertEquals(List.of(), receivers(": quiet"));
        assertEquals(1, TestServer.lines(server, "[Alice] <red>You are muted in Local.").size());
        assertEquals(1, TestServer.lines(server, "[Bob] <red>You are muted and cannot chat.").size());
    }

    @Test
    void mentionsHighlightSoundAndComplete() throws Exception {
        server = TestServer.start(dir, Map.of("use-cross-server", true));
        server.join("Alice");
        server.join("Bob");
        // Alice's first message mentions Bob and plays a sound; after Bob turns mentions off, the
        // second mention plays none. That leaves exactly one sound line.
        server.waitTicks(6);
        server.chat("Alice", "hi @bob there");
        server.command("Bob", "ch mentions off");
        server.chat("Alice", "again @Bob");
        // The lowercase @bob is shown in Bob's own capitalisation, highlighted apart from the
        // channel colour.
        assertEquals(1, TestServer.lines(server, "[Bob] <dark_green>[G]").stream()
                .filter(line -> line.endsWith(": hi </dark_green><yellow>@Bob</yellow><dark_green> there")).count());
        assertEquals(1, TestServer.lines(server, "[sound Bob] entity.experience_orb.pickup").size());
        assertEquals(List.of("@Bob"), server.tab("Alice", "@B"));
    }

    @Test
    void worldChangeRefocusesAndVanishMonitorHidesMentions() throws Exception {
        server = TestServer.start(dir, Map.of("use-cross-server", true));
        Channel trade = new StandardChannel("Trade", "T");
        Herochat.getChannelManager().addChannel(trade);
        Chatter alice = chatter(server.join("Alice"));
        server.join("Bob");
        // With the default channel removed, Alice has no active channel until the world change
        // focuses Trade, the one she still holds.
        alice.removeChannel(Herochat.getChannelManager().getDefaultChannel(), false, false);
        alice.addChannel(trade, false, false);
        assertNull(alice.getActiveChannel());
        server.world("Alice", "nether");
        assertSame(trade, alice.getActiveChannel());
        // Once Bob is hidden from Alice and 25 ticks pass, her @ completion offers only herself.
        server.hide("Alice", "Bob");
        server.waitTicks(25);
        assertEquals(List.of("@Alice"), server.tab("Alice", "@"));
    }

    @Test
    void mentionsAndMigrateCommandsAnswer() throws Exception {
        server = TestServer.start(dir, Map.of());
        Player alice = server.join("Alice");
        server.command("Alice", "ch mentions off");
        assertFalse(chatter(alice).isMentionSoundsEnabled());
        server.command("Alice", "ch mentions status");
        server.command("Alice", "ch mentions on");
        assertTrue(chatter(alice).isMentionSoundsEnabled());
        // Both the off reply and the status reply report sounds disabled; one reply also reports
        // autocomplete as enabled.
        assertEquals(2, TestServer.lines(server, "[Alice] Mention sounds are disabled.").size());
        assertEquals(1, TestServer.lines(server, "[Alice] Autocomplete is enabled").size());
        // The default storage here is not mysql, so migration status answers with a refusal.
        server.command("console", "ch migrate status");
        assertEquals(1, TestServer.lines(server, "[console] YAML migration is available only while storage.type is mysql").size());
    }

    /**
     * The public API returns the plug-in's own objects and messages rather than copies of them.
     */
    @Test
    void apiAndPlaceholdersAnswerFromThePlugin() throws Exception {
        server = TestServer.start(dir, Map.of(), "PlaceholderAPI");
        Player alice = server.join("Alice");
        assertSame(Herochat.getPlugin(), HerochatAPI.getPlugin());
        assertSame(chatter(alice), HerochatAPI.getChatter(alice));
        assertEquals("Global", HerochatAPI.getDefaultChannel().getName());
        assertEquals(Herochat.getMessage("join_done"), HerochatAPI.getMessage("join_done"));
        String tokens = "%herochat_linked% %herochat_tag% %herochat_id%";
        // An unlinked player reads false and None in the placeholders; recording a link changes
        // the answers at once.
        assertEquals("false None None", PlaceholderAPI.setPlaceholders(alice, tokens));
        Herochat.getAccountLinkManager().recordLink(alice.getUniqueId(), "123", "alice#1");
        assertEquals("true alice#1 123", PlaceholderAPI.setPlaceholders(alice, tokens));
    }
}
