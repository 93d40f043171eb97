/*
 * Exercises cross-server chat and private messages over the legacy proxy channel, with the test
 * acting as the proxy. recv feeds a Base64 message into the channel and ticks once, and sent
 * decodes every outbound message the server logged. Messages are sequences of writeUTF strings;
 * forward wraps an inner packet as Forward, target and Herochat, then a short length and the raw
 * bytes. Each test begins with Alice online on server lobby, survival as the one other server,
 * Global marked cross-server and the output cleared.
 */
package com.dalleren.herochat;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** The legacy BungeeCord transport; the test plays the proxy. */
class LegacyBridgeTest {
    @TempDir
    Path dir;
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // The server id lobby and the servers list name the sending server and the one other known
        // server.
        server = TestServer.start(dir, Map.of("use-cross-server", true, "network.transport", "legacy",
                "network.legacy-enabled", true, "network.server-id", "lobby", "servers", List.of("survival")));
        Herochat.getChannelManager().getChannel("Global").setCrossServer(true);
        server.join("Alice");
        server.waitTicks(6);
        // Clearing output after the join and the 6 ticks leaves each test only its own traffic.
        server.clearOutput();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    static byte[] utf(String... parts) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // writeUTF gives each string a two-byte length prefix and modified UTF-8, the layout
        // readUTF reads back.
        for (String part : parts) out.writeUTF(part);
        return out.toByteArray();
    }

    void recv(byte[] message) {
        server.recv64("BungeeCord", Base64.getEncoder().encodeToString(message));
        server.waitTicks(1);
    }

    static byte[] forward(String target, byte[] inner) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // This follows the Forward layout: three strings, then the inner packet's length as a
        // short, then its bytes.
        out.write(utf("Forward", target, "Herochat"));
        out.writeShort(inner.length);
        out.write(inner);
        return out.toByteArray();
    }

    int count(String text) {
        return TestServer.lines(server, text).size();
    }

    /** The UTF strings of each message sent on BungeeCord, a Forward's inner packet read as well. */
    List<List<String>> sent() {
        List<List<String>> sent = new ArrayList<>();
        for (String line : TestServer.lines(server, " BungeeCord] ")) {
            // The text after the first "] " on a logged line is the Base64 payload.
            ByteArrayDataInput in = ByteStreams.newDataInput(Base64.getDecoder().decode(line.split("] ", 2)[1]));
            List<String> parts = new ArrayList<>();
            try {
                while (true) {
                    // After Forward, the target and the channel name comes the length short, which
                    // must be skipped before the inner strings can be read.
                    if (parts.size() == 3 && parts.getFirst().equals("Forward")) in.readShort();
                    parts.add(in.readUTF());
                }
            } catch (IllegalStateException end) {
                sent.add(parts);
            }
        }
        return sent;
    }

    @Test
    void channelChatIsForwardedToAllAndInboundChatShows() {
        server.chat("Alice", "hello net");
        // Outbound chat goes to ALL and carries the channel name and the fully formatted line in
        // colour codes.
        assertEquals(List.of("Forward", "ALL", "Herochat", "CHAT", "Global", "§2[G] §fAlice§2: hello net"), sent().getFirst());
        recv(forward("ALL", utf("CHAT", "Global", "§2[G] §fCarol§2: hi all")));
        // The inbound line is shown to Alice only, converted from colour codes to markup.
        assertEquals(List.of("[Alice] <dark_green>[G] </dark_green><white>Carol</white><dark_green>: hi all"),
                TestServer.lines(server, "hi all"));
    }

    @Test
    void privateMessagesFollowThePlayerLists() {
        server.command("Alice", "msg Carol yo");
        // A name not online locally makes the server ask for the ALL and survival player lists
        // before sending anything.
        assertEquals(List.of(List.of("PlayerList", "ALL"), List.of("PlayerList", "survival")), sent().subList(0, 2));
        recv(utf("PlayerList", "survival", "Carol, Dan"));
        // The PM packet's fields are the target, the sender, the sender's server and the text.
        assertTrue(sent().contains(List.of("Forward", "survival", "Herochat", "PM", "Carol", "Alice", "lobby", "yo")));
        assertEquals(1, count("[Alice] To: Carol: yo"));

        server.command("Alice", "msg Zed yo");
        recv(utf("PlayerList", "ALL", "Carol, Dan"));
        server.waitTicks(40);
        // The ALL list lacks Zed, so after the wait Alice gets a not-online notice instead of a
        // sent message.
        assertEquals(1, count("[Alice] [Herochat] Player 'Zed' is not online on the network."));
        server.command("Alice", "msg Carol gone");
        // Carol has dropped off the list, so the message is not sent and the same notice follows.
        recv(utf("PlayerList", "ALL", "Dan"));
        server.waitTicks(40);
        assertEquals(0, count("To: Carol: gone"));
        assertEquals(1, count("[Alice] [Herochat] Player 'Carol' is not online on the network."));

        // A lowercase target still reaches Alice, and the sender's server is shown after the name.
        recv(forward("lobby", utf("PM", "alice", "Erin", "creative", "hey")));
        assertEquals(1, count("[Alice] <light_purple>From Erin</light_purple><gray>@creative</gray><light_purple>: hey"));
        server.clearOutput();
        // The reply goes to the last sender, looked up through the player lists again.
        server.command("Alice", "r back");
        recv(utf("PlayerList", "survival", "Erin"));
        assertTrue(sent().contains(List.of("Forward", "survival", "Herochat", "PM", "Erin", "Alice", "lobby", "back")));
    }
}
