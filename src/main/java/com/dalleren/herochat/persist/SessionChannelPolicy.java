/*
 * Chooses a chatter's active channel and computes the channel set for a session. `select` prefers
 * the account's channel, then the default, then the alphabetically first joined channel, comparing
 * normalized preference ids against the joined set. `memberships` merges stored and forced
 * channels, adds autojoin channels only at profile revision 0, applies forced leaves last, and
 * falls back to the default when nothing remains.
 */
package com.dalleren.herochat.persist;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class SessionChannelPolicy {
  private SessionChannelPolicy() {}

  public static String select(
      String accountPreference, Set<String> joinedChannels, String defaultChannel) {
    Objects.requireNonNull(joinedChannels, "joinedChannels");
    if (joinedChannels.isEmpty()) {
      return null;
    }
    // Null or blank names count as no preference rather than being normalized.
    String preferred = normalizeNullable(accountPreference);
    if (preferred != null && joinedChannels.contains(preferred)) {
      return preferred;
    }
    String fallback = normalizeNullable(defaultChannel);
    if (fallback != null && joinedChannels.contains(fallback)) {
      return fallback;
    }
    // For example, with no usable preference or default and joined channels {"b", "a"}, this
    // returns "a".
    return joinedChannels.stream().sorted().findFirst().orElse(null);
  }

  public static Set<String> memberships(
      Set<String> stored,
      long profileRevision,
      Set<String> autojoin,
      Set<String> forcedJoin,
      Set<String> forcedLeave,
      String defaultChannel) {
    Set<String> joined = new HashSet<>();
    stored.forEach(value -> joined.add(ChatterData.normalizeChannelId(value)));
    forcedJoin.forEach(value -> joined.add(ChatterData.normalizeChannelId(value)));
    // Autojoin channels are added only while the profile revision is still 0.
    if (profileRevision == 0L) {
      autojoin.forEach(value -> joined.add(ChatterData.normalizeChannelId(value)));
    }
    // Forced leaves run after every addition, so they win over stored, forced-join and autojoin
    // entries.
    forcedLeave.forEach(value -> joined.remove(ChatterData.normalizeChannelId(value)));
    String fallback = normalizeNullable(defaultChannel);
    if (joined.isEmpty() && fallback != null) {
      joined.add(fallback);
    }
    // An unmodifiable copy is returned.
    return Set.copyOf(joined);
  }

  private static String normalizeNullable(String value) {
    return value == null || value.isBlank() ? null : ChatterData.normalizeChannelId(value);
  }
}
