/*
 * Validates a chat message arriving from Discord and turns it into an immutable record that is
 * ready for a channel. parse checks the sender name, the message text, an optional JSON array of
 * attachment links, a display template and an attachment label from the payload map. It rejects
 * any invalid part by throwing. Gson syntax errors and URI.create failures propagate the same way.
 */
package com.dalleren.herochat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Validation boundary for Discord-originated ingress into a channel. */
record DiscordBridgeMessage(
    String displayName,
    String message,
    List<String> attachments,
    String template,
    String attachmentLabel) {
  /**
   * Limit on the stripped message, counted in Java chars.
   */
  static final int MAX_MESSAGE_LENGTH = 512;
  /**
   * Checked against the array size before any link is parsed.
   */
  static final int MAX_ATTACHMENTS = 3;

  /**
   * A null display name becomes "Discord", and a missing "message" key gives empty text, which is
   * still allowed when attachments are present.
   */
  static DiscordBridgeMessage parse(String displayName, Map<String, String> payload) {
    String sender = displayName == null ? "Discord" : displayName.strip();
    String text = payload.getOrDefault("message", "").strip();
    if (sender.isEmpty() || sender.length() > 256) {
      throw new IllegalArgumentException("Invalid Discord display name");
    }
    if (sender.chars().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("Discord display name contains control characters");
    }
    if (text.length() > MAX_MESSAGE_LENGTH) {
      throw new IllegalArgumentException("Discord message is too long");
    }
    // Newlines are allowed in the message but not in the sender name.
    if (text.chars()
        .anyMatch(character -> Character.isISOControl(character) && character != '\n')) {
      throw new IllegalArgumentException("Discord message contains control characters");
    }

    List<String> attachments = new ArrayList<>();
    String encoded = payload.get("attachments");
    // A missing or blank "attachments" value means no attachments.
    if (encoded != null && !encoded.isBlank()) {
      JsonArray values = JsonParser.parseString(encoded).getAsJsonArray();
      if (values.size() > MAX_ATTACHMENTS) {
        throw new IllegalArgumentException("Too many Discord attachments");
      }
      for (JsonElement value : values) {
        String link = value.getAsString();
        URI uri = URI.create(link);
        if (link.length() > 4096
            || !"https".equalsIgnoreCase(uri.getScheme())
            || uri.getHost() == null
            || uri.getUserInfo() != null) {
          throw new IllegalArgumentException("Discord attachment must use HTTPS");
        }
        attachments.add(link);
      }
    }
    if (text.isEmpty() && attachments.isEmpty()) {
      throw new IllegalArgumentException("Discord message is empty");
    }

    String template =
        payload.getOrDefault(
            "template",
            "<dark_gray>[Discord]</dark_gray> <aqua><name></aqua>"
                + "<gray>: </gray><white><message></white><gray><attachments></gray>");
    // The length check needs no redo after rewriting, since each brace placeholder is as long as
    // its tag ("{name}" and "<name>" are both 6 chars).
    if (template.isBlank() || template.length() > 500) {
      throw new IllegalArgumentException("Invalid Discord bridge template");
    }
    // Templates may use either {name} or <name>. Both reach the record as angle-bracket tags.
    template =
        template
            .replace("{name}", "<name>")
            .replace("{message}", "<message>")
            .replace("{attachments}", "<attachments>");
    String attachmentLabel = payload.getOrDefault("attachment_label", "Attachment {index}");
    if (attachmentLabel.isBlank()
        || attachmentLabel.length() > 80
        || attachmentLabel.chars().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("Invalid Discord attachment label");
    }
    // List.copyOf makes the stored attachment list unmodifiable.
    return new DiscordBridgeMessage(
        sender, text, List.copyOf(attachments), template, attachmentLabel);
  }
}
