/*
 * Turns bridge envelopes into UTF-8 JSON bytes and back, and applies the same validate checks on
 * both paths. encode validates first, then serializes and checks the byte size. decode checks the
 * size, decodes UTF-8 strictly, parses with Gson and validates last. Every failure surfaces as
 * ProtocolException, and the class holds only constants.
 */
package com.caltevik.herochat.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BridgeEnvelopeCodec {

    /**
     * Cap on the JSON size in UTF-8 bytes, not characters. It is checked after encoding and before
     * decoding.
     */
    public static final int MAX_PAYLOAD_BYTES = 30_000;

    /**
     * Character limit for message text and payload values. It counts UTF-16 chars, so 16,384
     * two-byte characters pass this check but make 32,768 bytes and fail the byte cap.
     */
    private static final int MAX_TEXT = 16_384;
    /**
     * HTML escaping is off so characters such as < and & are written literally rather than as
     * six-character escapes, which keeps output smaller against the byte cap.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The only statuses accepted in an acknowledgement's payload.status; matching is
     * case-sensitive.
     */
    private static final Set<String> ACK_STATUSES = Set.of("delivered", "rejected", "duplicate");

    public byte[] encode(BridgeEnvelopeV1 envelope) throws ProtocolException {
        validate(envelope);
        byte[] bytes = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_PAYLOAD_BYTES) {
            throw new ProtocolException("Envelope exceeds plugin-message limit");
        }
        return bytes;
    }

    public BridgeEnvelopeV1 decode(byte[] bytes) throws ProtocolException {
        if (bytes == null || bytes.length == 0) {
            throw new ProtocolException("Envelope is empty");
        }
        if (bytes.length > MAX_PAYLOAD_BYTES) {
            throw new ProtocolException("Envelope exceeds plugin-message limit");
        }
        String json;
        try {
            // The strict decoder reports bad byte sequences instead of substituting replacement
            // characters, so corrupted input is rejected rather than silently altered.
            CharBuffer buffer = StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes));
            json = buffer.toString();
        } catch (CharacterCodingException exception) {
            throw new ProtocolException("Envelope is not valid UTF-8", exception);
        }
        // Gson parsing errors and other runtime exceptions in this block are rewrapped, so callers
        // only handle ProtocolException.
        try {
            BridgeEnvelopeV1 envelope = GSON.fromJson(json, BridgeEnvelopeV1.class);
            validate(envelope);
            return envelope;
        } catch (RuntimeException exception) {
            throw new ProtocolException("Malformed bridge envelope", exception);
        }
    }

    /**
     * Runs the checks shared by all event types first, then the rules for the specific event type;
     * the first failing check throws.
     */
    public void validate(BridgeEnvelopeV1 envelope) throws ProtocolException {
        if (envelope == null) throw new ProtocolException("Envelope is null");
        if (envelope.protocolVersion() != BridgeEnvelopeV1.VERSION) {
            throw new ProtocolException("Unsupported protocol version");
        }
        try {
            // messageId must be non-blank, at most 36 characters, and parse as a UUID.
            UUID.fromString(required(envelope.messageId(), "messageId", 36));
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException("Invalid messageId", exception);
        }
        if (envelope.eventType() == null || envelope.origin() == null) {
            throw new ProtocolException("Missing event type or origin");
        }
        required(envelope.bridgeId(), "bridgeId", 128);
        required(envelope.sourceServer(), "sourceServer", 128);
        optional(envelope.targetServer(), "targetServer", 128);
        optional(envelope.channelId(), "channelId", 64);
        optional(envelope.accountUuid(), "accountUuid", 36);
        optional(envelope.profileUuid(), "profileUuid", 36);
        // UUID format is checked only after the length limit, so an over-long value is reported as
        // too long.
        validOptionalUuid(envelope.accountUuid(), "accountUuid");
        validOptionalUuid(envelope.profileUuid(), "profileUuid");
        optional(envelope.displayName(), "displayName", 256);
        if (envelope.timestamp() <= 0L) throw new ProtocolException("Invalid timestamp");
        // At most 32 payload entries are allowed. Each key must be non-blank and up to 64
        // characters, and each value up to MAX_TEXT.
        if (envelope.payload().size() > 32) throw new ProtocolException("Too many payload fields");
        for (var entry : envelope.payload().entrySet()) {
            required(entry.getKey(), "payload key", 64);
            optional(entry.getValue(), "payload value", MAX_TEXT);
        }

        switch (envelope.eventType()) {
            case CHANNEL_CHAT -> {
                required(envelope.channelId(), "channelId", 64);
                required(envelope.payload().get("message"), "payload.message", MAX_TEXT);
            }
            // Text is optional here, but blank text needs at least one attachment. A non-blank
            // attachments value that fails validateAttachments throws even when text is present,
            // and "[]" counts as no attachments.
            case DISCORD_CHAT -> {
                required(envelope.channelId(), "channelId", 64);
                String message = envelope.payload().get("message");
                optional(message, "payload.message", MAX_TEXT);
                String attachments = envelope.payload().get("attachments");
                boolean hasAttachments = attachments != null && !attachments.isBlank()
                    && validateAttachments(attachments);
                if ((message == null || message.isBlank()) && !hasAttachments) {
                    throw new ProtocolException("Discord chat must contain text or attachments");
                }
            }
            case PRIVATE_MESSAGE_REQUEST, PRIVATE_MESSAGE_DELIVERY -> {
                required(envelope.payload().get("message"), "payload.message", MAX_TEXT);
                required(envelope.payload().get("target"), "payload.target", 256);
            }
            // ackMessageId is only length-checked, whereas messageId must also parse as a UUID.
            case ACKNOWLEDGEMENT -> {
                required(envelope.payload().get("ackMessageId"), "payload.ackMessageId", 36);
                String status = required(envelope.payload().get("status"), "payload.status", 32);
                if (!ACK_STATUSES.contains(status)) throw new ProtocolException("Invalid acknowledgement status");
            }
            case ERROR -> required(envelope.payload().get("code"), "payload.code", 64);
            // Other event types need only the shared checks above.
            default -> {
            }
        }
    }

    /**
     * Accepts a JSON array of at most three strings, each an https URL of up to 4,096 characters
     * with a host and no user info; an http URL is refused. The internal IllegalArgumentException
     * throws only route failures to the single catch. Returns false only for an empty array.
     */
    private static boolean validateAttachments(String encoded) throws ProtocolException {
        try {
            JsonArray attachments = JsonParser.parseString(encoded).getAsJsonArray();
            if (attachments.size() > 3) throw new IllegalArgumentException();
            for (JsonElement attachment : attachments) {
                if (!attachment.isJsonPrimitive() || !attachment.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException();
                }
                String url = attachment.getAsString();
                URI uri = URI.create(url);
                if (url.length() > 4_096
                    || !"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null) {
                    throw new IllegalArgumentException();
                }
            }
            return !attachments.isEmpty();
        } catch (RuntimeException invalid) {
            throw new ProtocolException("Invalid Discord attachments", invalid);
        }
    }

    /**
     * Rejects null or blank values, applies the length limit, and returns the value untrimmed so
     * callers can reuse it.
     */
    private static String required(String value, String field, int max) throws ProtocolException {
        if (value == null || value.isBlank()) throw new ProtocolException("Missing " + field);
        optional(value, field, max);
        return value;
    }

    /**
     * Null passes; only the length in UTF-16 chars is checked.
     */
    private static void optional(String value, String field, int max) throws ProtocolException {
        if (value != null && value.length() > max) throw new ProtocolException(field + " is too long");
    }

    private static void validOptionalUuid(String value, String field) throws ProtocolException {
        if (value == null) return;
        try {
            UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException("Invalid " + field, exception);
        }
    }
}
