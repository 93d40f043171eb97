package com.dalleren.herochat.command.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalleren.herochat.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** The jobs of the subcommands, typed as players and the console type them on the stand-in server. */
class SubcommandsTest {
    @TempDir
    Path dir;
    StandInServer server;

    @BeforeEach
    void start() throws IOException {
        server = TestServer.start(dir, Map.of(), "LuckPerms");
        server.join("Alice");
        server.join("Bob");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Clears the output, runs the lines as the sender and returns what was printed. */
    private String run(String sender, String... lines) {
        // Because the output is cleared first, the returned text and any later got check see only
        // these lines and what follows them.
        server.clearOutput();
        for (String line : lines) server.command(sender, line);
        return String.join("\n", server.output());
    }

    private void grant(String player, String... nodes) {
        for (String node : nodes) server.perm(player, node, true);
    }

    /** Whether one printed line went to the player and holds every part. */
    private boolean got(String player, String... parts) {
        // A player's lines start with the bracketed name and a space, and all parts must sit in
        // one line, not be spread over several.
        return server.output().stream().anyMatch(line -> line.startsWith("[" + player + "] ") && Arrays.stream(parts).allMatch(line::contains));
    }

    /** The members the console's "ch who" lists. */
    private String who(String channel) {
        // Everything after the last '>' in the whole output is taken as the member list, so a
        // channel with no members gives an empty string.
        String line = run("console", "ch who " + channel);
        return line.substring(line.lastIndexOf('>') + 1);
    }

    /**
     * The password guards both joining by name and focusing by nick: a wrong one leaves Trade
     * empty, and "ch T pw" joins and focuses it. Leaving empties the channel again. Info shows
     * that a password is set, and Trade shows in Bob's list but not in Alice's.
     */
    @Test
    void membership() {
        run("console", "ch create Trade T", "ch set Trade password pw");
        grant("Bob", "herochat.join.*", "herochat.leave.*", "herochat.focus.*", "herochat.info.*");
        assertTrue(run("Bob", "join Trade wrong").contains("Wrong password for Trade"));
        assertEquals("", who("Trade"));
        assertTrue(run("Bob", "join Trade pw").contains("You joined Trade"));
        assertEquals("Bob", who("Trade"));
        assertTrue(run("Bob", "leave Trade").contains("You left Trade"));
        assertEquals("", who("Trade"));
        assertTrue(run("Bob", "ch T pw").contains("Now chatting in"));
        assertEquals("Bob", who("Trade"));
        String info = run("Bob", "ch info");
        assertTrue(info.contains("Channel Trade:") && info.contains("password: </gray><white>set"), info);
        assertTrue(run("Bob", "ch list").contains("Trade"));
        assertFalse(run("Alice", "ch list").contains("Trade"));
    }

    /**
     * Changes made in game outlive a restart on the same folder. With distance 10, Bob at x 100
     * misses Alice's chat and at x 5 gets it. After the restart the format and the nick shortcut
     * still work, distance is still 10 and the removed Temp stays gone.
     */
    @Test
    void administrationSurvivesARestart() throws IOException {
        grant("Alice", "herochat.create", "herochat.modify.*", "herochat.remove", "herochat.remove.*", "herochat.join.*", "herochat.focus.*",
                "herochat.speak.*");
        grant("Bob", "herochat.join.*");
        assertTrue(run("Alice", "ch create Trade", "ch create Temp", "ch set Trade format Trade says {msg}", "ch set Trade distance 10",
                "ch set Trade nick TR", "ch set Trade shortcut true", "ch remove Temp", "ch Trade").contains("Removed channel Temp"));
        run("Bob", "join Trade");
        server.move("Bob", 100, 64, 0);
        server.chat("Alice", "far off");
        server.move("Bob", 5, 64, 0);
        server.chat("Alice", "close by");
        assertTrue(got("Bob", "Trade says close by") && !got("Bob", "far off"));
        // The new server on the same dir reads back the channel files the first one wrote; Bob
        // joins again and is granted speak again.
        server.stop();
        server = TestServer.start(dir, Map.of(), "LuckPerms");
        server.join("Bob");
        grant("Bob", "herochat.speak.*");
        // tr is Trade's nick, and it works as a command because shortcut was set to true.
        assertTrue(run("Bob", "tr again").contains("Trade says again"));
        assertTrue(run("console", "ch info Trade").contains("distance: </gray><white>10"));
        assertTrue(run("console", "ch info Temp").contains("There is no channel called Temp"));
    }

    /**
     * "ch mute Bob" without a channel acts on Global, and a second mute turns it off; the same
     * holds with the channel named. So hush1 and hush2 are each blocked with a muted notice and
     * free goes through. A kicked Bob may rejoin, and once he is made moderator he can kick Alice.
     * A ban removes him and blocks rejoining.
     */
    @Test
    void moderation() {
        grant("Alice", "herochat.mod", "herochat.mute.*", "herochat.kick.*", "herochat.ban.*");
        server.command("Alice", "ch mute Bob");
        server.chat("Bob", "hush1");
        server.command("Alice", "ch mute Bob");
        server.command("Alice", "ch mute Global Bob");
        server.chat("Bob", "hush2");
        server.command("Alice", "ch mute Global Bob");
        server.chat("Bob", "free");
        assertTrue(got("Alice", "free"));
        assertFalse(got("Alice", "hush"));
        assertEquals(2, TestServer.lines(server, "You are muted in Global").size());
        run("Alice", "ch kick Global Bob");
        assertEquals("Alice", who("Global"));
        assertTrue(run("Bob", "ch join Global").contains("You joined Global"));
        run("Alice", "ch mod Global Bob");
        run("Bob", "ch kick Global Alice");
        assertEquals("Bob", who("Global"));
        run("Alice", "ch ban Global Bob");
        assertEquals("", who("Global"));
        assertTrue(run("Bob", "join Global").contains("You are banned from Global"));
    }

    /**
     * Ignore and ignorepm each block delivery with a notice to the sender, and a repeat switches
     * them off. An AFK target still receives the message while the sender sees the AFK reason. The
     * reply partner survives Bob quitting and rejoining.
     */
    @Test
    void privateMessages() {
        run("Bob", "msg Alice hi there");
        assertTrue(got("Alice", "From Bob", ": hi there") && got("Bob", "To Alice", ": hi there"));
        run("Alice", "r back");
        assertTrue(got("Bob", "From Alice", ": back"));
        run("Alice", "ignore Bob");
        assertTrue(run("Bob", "msg Alice x").contains("Alice is ignoring you") && !got("Alice", "From Bob"));
        assertTrue(run("Alice", "ignore").contains("You are ignoring: </gray><white>Bob"));
        run("Alice", "ignore Bob", "ignorepm");
        assertTrue(run("Bob", "msg Alice x").contains("Alice is not accepting private messages") && !got("Alice", "From Bob"));
        run("Alice", "ignorepm", "afk gone fishing");
        run("Bob", "msg Alice y");
        assertTrue(got("Alice", "From Bob", ": y") && got("Bob", "Alice is AFK. gone fishing"));
        server.quit("Bob");
        server.join("Bob");
        run("Alice", "r again");
        assertTrue(got("Bob", "From Alice", ": again"));
    }

    /**
     * The INFO log lines show where each message went. Neither join nor qm moves Bob's focus off
     * Global, so qm sends one message to Trade and plain chat stays in Global. g is Global's
     * shortcut and me emotes in the focused channel. Alice lacks emote permission and is refused.
     */
    @Test
    void quickMessagesShortcutsAndEmotes() {
        run("console", "ch create Trade");
        grant("Bob", "herochat.join.*", "herochat.speak.*", "herochat.emote.*");
        run("Bob", "join Trade", "ch qm Trade quick");
        server.chat("Bob", "plain");
        server.command("Bob", "g short");
        server.command("Bob", "me waves");
        server.command("Bob", "me list of things");
        server.command("Alice", "me waves");
        // Each log line is cut after its first ": " to keep only the channel message.
        assertEquals(List.of("[Trade] Bob: quick", "[Global] Bob: plain", "[Global] Bob: short", "* [Global] Bob waves",
                        "* [Global] Bob list of things"),
                TestServer.lines(server, "[Herochat] INFO: ").stream().map(line -> line.substring(line.indexOf(": ") + 2)).toList());
        assertTrue(got("Alice", "You do not have permission to do that in Global"));
    }

    /**
     * ch set changes only the running channel until ch save writes Global.yml. After the file is
     * edited and a message key appended, ch reload brings in both, so the new format applies to
     * chat and to the g shortcut. Help lists only commands the sender may use, and completion
     * offers subcommands, channel names and player names.
     */
    @Test
    void saveReloadHelpAndCompletion() throws IOException {
        Path data = dir.resolve("plugins/Herochat");
        Path global = data.resolve("channels/Global.yml");
        grant("Alice", "herochat.save", "herochat.reload");
        run("console", "ch set Global distance 7");
        assertFalse(Files.readString(global).contains("distance: 7"));
        run("Alice", "ch save");
        assertTrue(Files.readString(global).contains("distance: 7"));
        // Replacing the placeholder in the saved format gives a visible marker that reload took
        // effect.
        Files.writeString(global, Files.readString(global).replace("{default}", "Reloaded {msg}"));
        // The leading newline puts the key on its own line, and a later duplicate key in a
        // properties file overrides the earlier one.
        Files.writeString(data.resolve("messages.properties"), "\nafk_on=Away now\n", StandardOpenOption.APPEND);
        assertTrue(run("Alice", "ch reload", "afk").contains("Away now"));
        server.chat("Alice", "hey");
        assertTrue(got("Bob", "Reloaded hey"));
        server.command("Bob", "g after");
        assertTrue(got("Alice", "Reloaded after"));
        assertTrue(run("Alice", "ch help").contains("/ch reload"));
        String help = run("Bob", "ch help");
        assertTrue(help.contains("/ch list") && !help.contains("/ch reload"));
        assertEquals(List.of("join"), server.tab("Alice", "/ch jo"));
        assertTrue(server.tab("Alice", "/join ").contains("Global"));
        assertTrue(server.tab("Alice", "/msg B").contains("Bob"));
    }

    /**
     * A missing argument prints the usage, and create without permission makes no channel. create
     * is offered in completion only after the permission is granted.
     */
    @Test
    void misuse() {
        assertTrue(run("Alice", "ch join").contains("Usage: /ch join"));
        run("Alice", "ch create Trade");
        assertTrue(run("console", "ch info Trade").contains("There is no channel called Trade"));
        assertFalse(server.tab("Alice", "/ch ").contains("create"));
        grant("Alice", "herochat.create");
        assertTrue(server.tab("Alice", "/ch ").contains("create"));
    }
}
