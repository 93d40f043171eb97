package com.dalleren.herochat;

import static com.caltevik.herochat.network.BridgeEventType.*;
import static com.caltevik.herochat.network.BridgeOrigin.*;
import static org.junit.jupiter.api.Assertions.*;

import com.caltevik.herochat.network.BridgeEnvelopeCodec;
import com.caltevik.herochat.network.BridgeEnvelopeV1;
import com.caltevik.herochat.network.BridgeEventType;
import com.caltevik.herochat.network.BridgeOrigin;
import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** The Velocity transport; the test plays the proxy. */
class VelocityBridgeTest {
    static final String CAROL = StandInServer.offlineId("Carol").toString(), ALICE = StandInServer.offlineId("Alice").toString();
    /**
     * Identity fields for Carol on survival, used as the payload of presence envelopes; with
     * copies them and adds more fields.
     */
    static final Map<String, String> CAROL_ID = Map.of("identityAccountName", "Carol", "identityServer", "survival",
            "identityScope", "ACCOUNT", "presenceOperation", "UPSERT");
    @TempDir
    Path dir;
    StandInServer server;

    /**
     * The extra overrides are copied first and the cross-server settings are put in afterwards, so
     * a test cannot switch those off. The six-tick wait lets the joins and their outbound messages
     * happen before any assertion reads the output.
     */
    void start(Map<String, Object> extra, String... players) throws Exception {
        Map<String, Object> config = new HashMap<>(extra);
        config.putAll(Map.of("use-cross-server", true, "network.server-id", "lobby"));
        server = TestServer.start(dir, config, "LuckPerms", "PlaceholderAPI");
        // Global is marked cross-server on the live channel after enable and before any player
        // joins.
        Herochat.getChannelManager().getChannel("Global").setCrossServer(true);
        for (String player : players) server.join(player);
        server.waitTicks(6);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Builds a protocol-2 envelope with a fresh random message id, so two calls never look like
     * duplicates. The sending server is always survival with the name Carol, and account is passed
     * into two fields at once.
     */
    static String json(BridgeEventType type, String channel, Map<String, String> payload, BridgeOrigin origin, String target, String account) {
        return new Gson().toJson(new BridgeEnvelopeV1(2, UUID.randomUUID().toString(), type, 1L, "herochat", origin,
                "survival", target, channel, account, account, "Carol", payload));
    }

    /**
     * Types whose names start with ACCOUNT carry Alice's account and all others carry Carol's.
     * Every envelope claims VELOCITY as origin and lobby as target, which the drop test shows the
     * plug-in requires.
     */
    void recv(BridgeEventType type, String channel, Map<String, String> payload) {
        recv(json(type, channel, payload, VELOCITY, "lobby", type.name().startsWith("ACCOUNT") ? ALICE : CAROL));
    }

    /**
     * One tick after delivery gives the plug-in time to handle the message before the test reads
     * the output.
     */
    void recv(String json) {
        server.recv("herochat:network", json);
        server.waitTicks(1);
    }

    /**
     * entries are key and value pairs, and an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. For example, with(CAROL_ID, "fromServer", "survival") gives the four identity
     * fields plus fromServer=survival.
     */
    static Map<String, String> with(Map<String, String> payload, String... entries) {
        Map<String, String> result = new HashMap<>(payload);
        for (int i = 0; i < entries.length; i += 2) result.put(entries[i], entries[i + 1]);
        return result;
    }

    /**
     * Each outbound plugin message is logged as a line holding " herochat:network] " and then the
     * payload. The text after the first "] " is decoded, and envelopes of the wanted type are kept
     * in log order.
     */
    List<BridgeEnvelopeV1> sent(BridgeEventType type) throws Exception {
        List<BridgeEnvelopeV1> sent = new java.util.ArrayList<>();
        for (String line : TestServer.lines(server, " herochat:network] ")) {
            BridgeEnvelopeV1 envelope = new BridgeEnvelopeCodec().decode(line.split("] ", 2)[1].getBytes());
            if (envelope.eventType() == type) sent.add(envelope);
        }
        return sent;
    }

    /**
     * Counts every output line that contains the text anywhere, so one fragment can match the
     * lines of several players.
     */
    int count(String text) {
        return TestServer.lines(server, text).size();
    }

    /**
     * On join the backend sends a hello listing its cross-server channels, a join presence and
     * Alice's profile. Once Carol's presence arrives she is offered as a mention completion, and
     * chat that mentions her carries her account id. A vanish shows up as a presence update after
     * a 21-tick wait.
     */
    @Test
    void outboundJoinChatPrivateMessageAndVanish() throws Exception {
        start(Map.of(), "Alice");
        Map<String, String> hello = sent(BACKEND_HELLO).getFirst().payload();
        assertEquals(List.of("global", "ACCOUNT", "{identity} joined the network."),
                List.of(hello.get("channels"), hello.get("identityScope"), hello.get("discordJoinFormat")));
        assertEquals("UPSERT", sent(PLAYER_JOIN).getFirst().payload().get("presenceOperation"));
        assertEquals("Alice", sent(ACCOUNT_PROFILE_UPDATE).getFirst().payload().get("playerName"));

        // Carol has to be known as network presence before "@Ca" can complete to her.
        recv(PRESENCE_UPDATE, null, CAROL_ID);
        assertEquals(List.of("@Carol"), server.tab("Alice", "hi @Ca"));
        server.chat("Alice", "hi @Carol");
        BridgeEnvelopeV1 chat = sent(CHANNEL_CHAT).getFirst();
        // The hover rank sent with Alice's chat is None.
        assertEquals(List.of("global", CAROL, "None"),
                List.of(chat.channelId(), chat.payload().get("mentionedAccounts"), chat.payload().get("hoverRank")));
        // Zed is on no local server, so /msg goes to the proxy as a request carrying only target
        // and message.
        server.command("Alice", "msg Zed psst");
        assertEquals(Map.of("target", "Zed", "message", "psst"), sent(PRIVATE_MESSAGE_REQUEST).getFirst().payload());
        server.vanish("Alice", true);
        server.waitTicks(21);
        assertEquals("VANISHED", sent(PRESENCE_UPDATE).getFirst().payload().get("identityVisibility"));
    }

    /**
     * Inbound chat shows Carol's name with a hover that holds her rank, and the mention of Alice
     * plays one sound for her. Discord attachments become click-to-open links numbered from 1. An
     * attachment URL that is not https rejects the whole message with a warning, and none of its
     * text is shown.
     */
    @Test
    void inboundChannelAndDiscordChat() throws Exception {
        start(Map.of(), "Alice");
        recv(CHANNEL_CHAT, "global", Map.of("message", "hi Alice", "formattedMessage", "Carol: hi Alice",
                "mentionedAccounts", ALICE, "hoverRank", "Admin"));
        assertTrue(TestServer.lines(server, "[Alice] <hover:show_text:'<gold>Carol</gold><br><gray>Rank: Admin").getFirst().endsWith(": hi Alice"));
        assertEquals(1, count("[sound Alice]"));
        recv(DISCORD_CHAT, "global", Map.of("message", "look", "attachments", "[\"https://cdn.example/a.png\"]"));
        assertTrue(TestServer.lines(server, "look").getFirst()
                .contains("<click:open_url:'https://cdn.example/a.png'><hover:show_text:'https://cdn.example/a.png'>Attachment 1"));
        recv(DISCORD_CHAT, "global", Map.of("message", "bad", "attachments", "[\"http://cdn.example/a.png\"]"));
        assertEquals(1, count("WARNING: Rejected malformed Velocity bridge message: Invalid Discord attachments"));
        assertEquals(0, count("bad"));
    }

    /**
     * An inbound delivery finds its target ignoring case and sets Carol as Alice's reply partner,
     * so /r goes back through the proxy. The sender's own "To:" line waits for a delivered
     * acknowledgement, and a rejected one prints that the target is offline. With no
     * acknowledgement at all, a timeout line appears within the 41 ticks waited.
     */
    @Test
    void privateMessagesAndAcknowledgements() throws Exception {
        start(Map.of(), "Alice");
        recv(PRIVATE_MESSAGE_DELIVERY, null, Map.of("target", "alice", "message", "psst"));
        assertEquals(1, count("[Alice] <light_purple>From Carol</light_purple><gray>@survival</gray><light_purple>: psst"));
        server.command("Alice", "r back");
        BridgeEnvelopeV1 reply = sent(PRIVATE_MESSAGE_REQUEST).getLast();
        assertEquals("Carol", reply.payload().get("target"));
        recv(ACKNOWLEDGEMENT, null, Map.of("ackMessageId", reply.messageId(), "status", "delivered"));
        assertEquals(1, count("[Alice] To: Carol: back"));
        server.command("Alice", "msg Zed hi");
        recv(ACKNOWLEDGEMENT, null, Map.of("ackMessageId", sent(PRIVATE_MESSAGE_REQUEST).getLast().messageId(), "status", "rejected"));
        assertEquals(1, count("[Alice] [Herochat] Player 'Zed' is not online on the network."));
        server.command("Alice", "msg Zed hi");
        server.waitTicks(41);
        assertEquals(1, count("[Alice] [Herochat] The proxy did not acknowledge your message."));
    }

    /**
     * With local presence messages suppressed, Alice's own quit prints no "left the game", but
     * remote presence lines still reach both players. A transfer marked VANISHED reaches only Bob,
     * who holds essentials.vanish.see.
     */
    @Test
    void presenceLinesHonourVanishAndLocalQuitIsSuppressed() throws Exception {
        start(Map.of("network.suppress-local-presence-messages", true), "Alice", "Bob");
        server.perm("Bob", "essentials.vanish.see", true);
        recv(PLAYER_JOIN, null, CAROL_ID);
        assertEquals(2, count("Carol</hover></green> <gray>joined survival"));
        recv(PLAYER_TRANSFER, null, with(CAROL_ID, "fromServer", "survival", "toServer", "lobby", "identityVisibility", "VANISHED"));
        // The first word of each matching line is the bracketed name of the player who received
        // it.
        assertEquals(List.of("[Bob]"), TestServer.lines(server, "moved from survival to lobby").stream().map(l -> l.split(" ")[0]).toList());
        // Without identity fields (an older proxy) the line is rendered from the envelope alone.
        recv(PLAYER_QUIT, null, Map.of());
        // Even with an empty payload the quit line is built from the envelope's own fields and
        // reaches both players.
        assertEquals(2, count("<gray>[</gray><red>-</red><gray>]</gray> Carol <gray>left survival"));
        server.quit("Alice");
        assertEquals(0, count("left the game"));
    }

    /**
     * With server-only presence, only transitions that touch lobby print. The join on survival
     * prints nothing, survival to lobby prints "joined lobby" and lobby to creative prints "left
     * lobby".
     */
    @Test
    void serverOnlyPresenceShowsTransitionsOfThisServer() throws Exception {
        start(Map.of("network.presence.server-only", true), "Alice");
        recv(PLAYER_JOIN, null, CAROL_ID);
        recv(PLAYER_TRANSFER, null, with(CAROL_ID, "fromServer", "survival", "toServer", "lobby"));
        recv(PLAYER_TRANSFER, null, with(CAROL_ID, "fromServer", "lobby", "toServer", "creative"));
        // Each of Alice's lines is cut after its last "<gray>" tag, so only the trailing text is
        // compared.
        assertEquals(List.of("joined lobby", "left lobby"), TestServer.lines(server, "[Alice]").stream()
                .map(line -> line.substring(line.lastIndexOf("<gray>") + 6)).toList());
    }

    /**
     * The same envelope sent twice is shown once, and its target "LOBBY" still matches lobby
     * despite the case. A PAPER origin and a survival target each give one origin-or-target
     * warning. An envelope with only protocolVersion is rejected as malformed.
     */
    @Test
    void duplicateWrongOriginOrTargetAndInvalidEnvelopesAreDropped() throws Exception {
        start(Map.of(), "Alice");
        String chat = json(CHANNEL_CHAT, "global", Map.of("message", "once"), VELOCITY, "LOBBY", CAROL);
        recv(chat);
        recv(chat);
        recv(json(CHANNEL_CHAT, "global", Map.of("message", "paper"), PAPER, "lobby", CAROL));
        recv(json(CHANNEL_CHAT, "global", Map.of("message", "elsewhere"), VELOCITY, "survival", CAROL));
        recv("{\"protocolVersion\":2}");
        assertEquals(List.of("[Alice] once"), TestServer.lines(server, "[Alice]"));
        assertEquals(2, count("WARNING: Rejected bridge message with invalid origin or target."));
        assertEquals(1, count("WARNING: Rejected malformed Velocity bridge message"));
    }

    /**
     * A completed link exposes linked, tag and id through PlaceholderAPI, runs each reward command
     * once with its placeholders filled, and broadcasts to both players. The tag reaches the
     * command with its space removed. The reminder after 20 ticks then reaches only Bob, who is
     * not linked. A stateSync repeat updates the tag without a second event, a plain repeat gives
     * no second reward, and an unlink clears the placeholder and fires its own event.
     */
    @Test
    void accountLinkingRecordsRewardsOnceAndStopsTheReminder() throws Exception {
        start(Map.of("account-linking.reminder.enabled", true, "account-linking.reminder.delay-ticks", 20,
                "account-linking.reward-commands", List.of("say {player} {account_uuid} {discord_id} {discord_tag}"),
                "account-linking.broadcast.enabled", true), "Alice", "Bob");
        Player alice = server.getPlayerExact("Alice");
        Map<String, String> link = Map.of("discordId", "42", "discordTag", "alice fox#1", "rewardEligible", "true");
        recv(ACCOUNT_LINK_COMPLETED, null, link);
        assertEquals("true alice fox#1 42", PlaceholderAPI.setPlaceholders(alice, "%herochat_linked% %herochat_tag% %herochat_id%"));
        assertEquals(List.of("[dispatch] say Alice " + ALICE + " 42 alicefox#1"), TestServer.lines(server, "[dispatch]"));
        assertEquals(2, count("linked their Discord account alice fox#1."));
        server.waitTicks(20);
        assertEquals(List.of("[Bob]"), TestServer.lines(server, "Link your Discord").stream().map(l -> l.split(" ")[0]).toList());

        recv(ACCOUNT_LINK_COMPLETED, null, with(link, "stateSync", "true", "discordTag", "fox#2"));
        assertEquals("fox#2", PlaceholderAPI.setPlaceholders(alice, "%herochat_tag%"));
        assertEquals(1, count("[event] AccountLinkCompletedEvent"));
        recv(ACCOUNT_LINK_COMPLETED, null, link);
        assertEquals(1, count("[dispatch]"));
        recv(ACCOUNT_UNLINK_COMPLETED, null, Map.of("discordId", "42"));
        assertEquals("false", PlaceholderAPI.setPlaceholders(alice, "%herochat_linked%"));
        assertEquals(1, count("[event] AccountUnlinkCompletedEvent"));
    }
}
