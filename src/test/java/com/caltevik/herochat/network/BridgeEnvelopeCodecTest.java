/*
 * Tests the bridge envelope codec: the encode/decode round trip, size limits, byte-level
 * rejections, field rules common to all events, per-event payload rules and the Discord attachment
 * rules. Envelopes are built either as records through envelope() or as raw JSON through
 * rejection(). The latter starts from a valid chat envelope and overrides one field, so each case
 * exercises one rule. Every rejection is matched by its exact ProtocolException message, so
 * rewording a message in the codec means updating these tests.
 */
package com.caltevik.herochat.network;

import static com.caltevik.herochat.network.BridgeEventType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BridgeEnvelopeCodecTest {
    /**
     * One random UUID serves as both messageId and account UUID. Appending one character makes it
     * 37 long, which trips the length rules below.
     */
    static final String ID = UUID.randomUUID().toString();
    final BridgeEnvelopeCodec codec = new BridgeEnvelopeCodec();

    static BridgeEnvelopeV1 envelope(BridgeEventType type, String channel, Map<String, String> payload) {
        // Protocol version 2, timestamp 1, and no target server or profile UUID. Only the channel
        // varies, because some events need one and others go without.
        return new BridgeEnvelopeV1(2, ID, type, 1L, "herochat", BridgeOrigin.VELOCITY, "survival", null, channel, ID, null, "Carol", payload);
    }

    String rejection(byte[] bytes) {
        // Returns the message so that callers compare exact texts.
        return assertThrows(ProtocolException.class, () -> codec.decode(bytes)).getMessage();
    }

    /** Why a valid chat envelope, with one field set to a value (null: JSON null), is rejected. */
    String rejection(BridgeEventType type, Map<String, String> payload, String field, Object value) {
        // A HashMap copy is needed because Map.of holds no nulls, and it already uses all ten
        // pairs Map.of allows. serializeNulls keeps a null override as an explicit JSON null.
        // Overriding the unused key "x" with null leaves the envelope valid apart from its
        // payload.
        Map<String, Object> json = new HashMap<>(Map.of("protocolVersion", 2, "messageId", ID, "eventType", type, "timestamp", 1,
                "bridgeId", "herochat", "origin", "VELOCITY", "sourceServer", "survival", "channelId", "global", "payload", payload));
        json.put(field, value);
        return rejection(new GsonBuilder().serializeNulls().create().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void roundTripKeepsEveryFieldAndWritesMarkupUnescaped() throws Exception {
        BridgeEnvelopeV1 chat = envelope(CHANNEL_CHAT, "global", Map.of("message", "<b>a & b</b>"));
        byte[] bytes = codec.encode(chat);
        // Gson escapes <, > and & by default, so this raw-text check shows the codec writes markup
        // as is.
        assertTrue(new String(bytes, StandardCharsets.UTF_8).contains("\"message\":\"<b>a & b</b>\""));
        assertEquals(chat, codec.decode(bytes));
    }

    @Test
    void encodeRejectsInvalidAndOversizedEnvelopes() {
        // The same validation runs on encode: a chat envelope without a channel cannot be written.
        assertThrows(ProtocolException.class, () -> codec.encode(envelope(CHANNEL_CHAT, null, Map.of("message", "x"))));
        // Two-byte characters: within the 16,384-character value limit, over the 30,000-byte envelope limit.
        assertEquals("Envelope exceeds plugin-message limit", assertThrows(ProtocolException.class, () -> codec.encode(
                envelope(CHANNEL_CHAT, "global", Map.of("message", "é".repeat(16_000))))).getMessage());
    }

    @Test
    void decodeRejectsBytesThatAreNoEnvelope() {
        // Both empty and null input give the same message. 30,001 zero bytes fail on size before
        // any UTF-8 or JSON check, since the byte limit is 30,000.
        assertEquals("Envelope is empty", rejection(new byte[0]));
        assertEquals("Envelope is empty", rejection(null));
        assertEquals("Envelope exceeds plugin-message limit", rejection(new byte[30_001]));
        // 0xC3 opens a two-byte UTF-8 sequence and '}' cannot continue it, so malformed bytes are
        // rejected rather than replaced.
        assertEquals("Envelope is not valid UTF-8", rejection(new byte[] {'{', (byte) 0xC3, '}'}));
        // Truncated JSON, an array, a string where a number belongs and a null payload value all
        // give the same generic message; the JSON text is the assertion label.
        for (String json : new String[] {"{", "[]", "{\"timestamp\":\"soon\"}", "{\"payload\":{\"a\":null}}"}) {
            assertEquals("Malformed bridge envelope", rejection(json.getBytes()), json);
        }
        // The JSON literal null parses to no object and is reported apart from malformed input.
        assertEquals("Envelope is null", rejection("null".getBytes()));
    }

    @Test
    void commonFieldRules() {
        Map<String, String> chat = Map.of("message", "hi");
        // Each row is a field, its override and the expected message, and the field name labels
        // the assertion. Most length rows are one character over a limit: 129 for server names, 65
        // for the channel id and payload keys, 257 for the display name and 16,385 for payload
        // values. Protocol versions 1 and 3 both fail.
        Object[][] cases = {{"protocolVersion", 1, "Unsupported protocol version"}, {"protocolVersion", 3, "Unsupported protocol version"},
                {"messageId", "not-a-uuid", "Invalid messageId"}, {"messageId", ID + "0", "messageId is too long"},
                {"messageId", null, "Missing messageId"}, {"eventType", "NOPE", "Missing event type or origin"},
                {"origin", null, "Missing event type or origin"}, {"bridgeId", " ", "Missing bridgeId"},
                {"sourceServer", "s".repeat(129), "sourceServer is too long"}, {"targetServer", "s".repeat(129), "targetServer is too long"},
                {"channelId", "c".repeat(65), "channelId is too long"}, {"accountUuid", "xyz", "Invalid accountUuid"},
                {"profileUuid", ID + "0", "profileUuid is too long"}, {"displayName", "d".repeat(257), "displayName is too long"},
                {"timestamp", 0, "Invalid timestamp"}, {"payload", Map.of("message", "hi", "k".repeat(65), "v"), "payload key is too long"},
                {"payload", Map.of("message", "hi", "k", "v".repeat(16_385)), "payload value is too long"}};
        for (Object[] c : cases) assertEquals(c[2], rejection(CHANNEL_CHAT, chat, (String) c[0], c[1]), (String) c[0]);
        // The message key plus 32 more makes 33 payload fields, which is over the cap.
        Map<String, String> many = new HashMap<>(chat);
        for (int i = 0; i < 32; i++) many.put("k" + i, "v");
        assertEquals("Too many payload fields", rejection(CHANNEL_CHAT, many, "x", null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void eventRules() throws Exception {
        // Each row is an event type, a payload and the expected message. An acknowledgement needs
        // ackMessageId and one of the three statuses accepted further down.
        Object[][] cases = {{CHANNEL_CHAT, Map.of(), "Missing payload.message"}, {PRIVATE_MESSAGE_DELIVERY, Map.of("message", "hi"), "Missing payload.target"},
                {PRIVATE_MESSAGE_REQUEST, Map.of("target", "Bob"), "Missing payload.message"}, {ERROR, Map.of(), "Missing payload.code"},
                {ACKNOWLEDGEMENT, Map.of("status", "delivered"), "Missing payload.ackMessageId"},
                {ACKNOWLEDGEMENT, Map.of("ackMessageId", ID, "status", "lost"), "Invalid acknowledgement status"}};
        for (Object[] c : cases) assertEquals(c[2], rejection((BridgeEventType) c[0], (Map<String, String>) c[1], "x", null), c[2].toString());
        // Chat is the event here that must carry a channel.
        assertEquals("Missing channelId", rejection(CHANNEL_CHAT, Map.of("message", "hi"), "channelId", null));
        for (String status : new String[] {"delivered", "rejected", "duplicate"}) {
            // validate throws on failure, so returning normally is the assertion. Acknowledgements
            // pass without a channel.
            codec.validate(envelope(ACKNOWLEDGEMENT, null, Map.of("ackMessageId", ID, "status", status)));
        }
        // A quit event is valid with an empty payload and no channel.
        codec.validate(envelope(PLAYER_QUIT, null, Map.of()));
    }

    @Test
    void discordChatNeedsTextOrValidHttpsAttachments() throws Exception {
        // Attachments alone are enough when the message key is absent.
        codec.validate(envelope(DISCORD_CHAT, "global", Map.of("attachments", "[\"https://cdn.example/a.png\"]")));
        // Blank attachments beside text are accepted, so a blank value counts as no attachments.
        codec.validate(envelope(DISCORD_CHAT, "global", Map.of("message", "hi", "attachments", " ")));
        // Blank text with an empty string or an empty array counts as no content at all.
        for (String empty : new String[] {"", "[]"}) {
            assertEquals("Discord chat must contain text or attachments",
                    rejection(DISCORD_CHAT, Map.of("message", " ", "attachments", empty), "x", null));
        }
        // Rejected in turn: a plain http link, user info in the link, no host, a non-string entry,
        // an object instead of an array, and four links, one more than the allowed count.
        for (String bad : new String[] {"[\"http://cdn.example/a\"]", "[\"https://user@cdn.example/a\"]", "[\"https:///a\"]",
                "[1]", "{}", "[\"https://a.example/1\",\"https://a.example/2\",\"https://a.example/3\",\"https://a.example/4\"]"}) {
            assertEquals("Invalid Discord attachments",
                    rejection(DISCORD_CHAT, Map.of("message", "hi", "attachments", bad), "x", null), bad);
        }
    }
}
