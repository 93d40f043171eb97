/*
 * Finds @mention tokens in a message and matches each against the given identities. Each token
 * with exactly one match is replaced by the renderer's output, and its account is recorded up to a
 * notification cap. Tokens with no match stay as typed, and tokens with several matches also stay,
 * but are reported as ambiguous. suggestions builds completion strings, adding a "~account" suffix
 * where mention bases collide.
 */
package com.dalleren.herochat;

import com.caltevik.herochat.network.NetworkIdentity;
import com.caltevik.herochat.network.NetworkIdentityScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Parses @mentions against network identities and builds mention autocomplete suggestions. */
public final class MentionResolver {
  /**
   * A mention is not preceded by a word char, so "a@b" is skipped. It is either a quoted name of
   * 1–32 chars or a bare name starting alphanumeric of up to 32 chars, plus an optional "~account"
   * suffix. "@\"Red Fox\"~steve" gives name "Red Fox" and suffix "steve".
   */
  private static final Pattern TOKEN =
      Pattern.compile(
          "(?<![A-Za-z0-9_])@(?:\"([^\"]{1,32})\"|([A-Za-z0-9][A-Za-z0-9_'.-]{0,31}))"
              + "(?:~([A-Za-z0-9_]{1,16}))?");

  public MentionResolution resolve(
      String message,
      Collection<NetworkIdentity> identities,
      int maximumNotifications,
      Function<NetworkIdentity, String> renderer) {
    Matcher matcher = TOKEN.matcher(message);
    StringBuffer rendered = new StringBuffer();
    Set<UUID> mentioned = new LinkedHashSet<>();
    Set<String> ambiguous = new LinkedHashSet<>();

    while (matcher.find()) {
      String rawName = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
      // Spaces in quoted names become underscores before matching, so "Red Fox" is matched as
      // "Red_Fox".
      String handle = rawName.replace(' ', '_');
      String accountSuffix = matcher.group(3);
      List<NetworkIdentity> matches =
          identities.stream()
              .filter(identity -> identity.matchesHandle(handle))
              .filter(
                  identity ->
                      accountSuffix == null
                          || identity.accountName().equalsIgnoreCase(accountSuffix))
              .sorted(
                  Comparator.comparing(NetworkIdentity::accountName, String.CASE_INSENSITIVE_ORDER))
              .toList();

      if (matches.size() != 1) {
        if (matches.size() > 1) ambiguous.add(rawName);
        continue;
      }
      NetworkIdentity identity = matches.getFirst();
      // Once the cap of distinct accounts is reached, new accounts are not recorded but their
      // tokens are still rendered. Repeat mentions of a recorded account are free. With cap 2, "@a
      // @b @a @c" records a and b only.
      if (mentioned.size() < maximumNotifications || mentioned.contains(identity.accountUuid())) {
        mentioned.add(identity.accountUuid());
      }
      // quoteReplacement keeps '$' and '\' in rendered text from being read as group references.
      matcher.appendReplacement(rendered, Matcher.quoteReplacement(renderer.apply(identity)));
    }
    matcher.appendTail(rendered);
    return new MentionResolution(rendered.toString(), mentioned, ambiguous);
  }

  public List<String> suggestions(String partial, Collection<NetworkIdentity> identities) {
    // The leading '@' is optional, and matching is a case-insensitive prefix check.
    String normalized = partial.startsWith("@") ? partial.substring(1) : partial;
    String lower = normalized.toLowerCase(Locale.ROOT);
    Map<String, Long> counts =
        identities.stream()
            .collect(
                Collectors.groupingBy(
                    identity -> identity.mentionBase().toLowerCase(Locale.ROOT),
                    Collectors.counting()));

    List<String> result = new ArrayList<>();
    for (NetworkIdentity identity : identities) {
      String base = identity.mentionBase();
      String candidate = "@" + base;
      // Two identities with base "Fox" and accounts "steve" and "alex" give "@Fox~steve" and
      // "@Fox~alex". Bases are compared case-insensitively.
      if (counts.getOrDefault(base.toLowerCase(Locale.ROOT), 0L) > 1) {
        candidate += "~" + identity.accountName();
      }
      if (candidate.substring(1).toLowerCase(Locale.ROOT).startsWith(lower)) result.add(candidate);
      // PROFILE-scoped identities are also offered under their plain account name.
      if (identity.scope() == NetworkIdentityScope.PROFILE) {
        String accountCandidate = "@" + identity.accountName();
        if (accountCandidate.substring(1).toLowerCase(Locale.ROOT).startsWith(lower))
          result.add(accountCandidate);
      }
    }
    // distinct drops duplicates, such as an account name equal to its base.
    return result.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
  }
}
