/*
 * Immutable result of mention resolution, with its sets copied on construction.
 */
package com.dalleren.herochat;

import java.util.Set;
import java.util.UUID;

public record MentionResolution(
    String message, Set<UUID> mentionedAccounts, Set<String> ambiguousHandles) {
  public MentionResolution {
    mentionedAccounts = Set.copyOf(mentionedAccounts);
    ambiguousHandles = Set.copyOf(ambiguousHandles);
  }
}
