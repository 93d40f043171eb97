/*
 * Unit-tests MentionResolver without a server. resolve rewrites @handles in a message through a
 * renderer and reports which accounts to notify, capped at a maximum, plus the handles that
 * matched more than one identity. suggestions returns completions for a typed prefix. id builds an
 * identity with a name-derived account id, profile scope when a profile name is given and account
 * scope otherwise. The renderer here prefixes $, so rewritten handles are easy to spot.
 */
package com.dalleren.herochat;

import static org.junit.jupiter.api.Assertions.*;

import com.caltevik.herochat.network.NetworkIdentity;
import com.caltevik.herochat.network.NetworkIdentityScope;
import com.caltevik.herochat.network.PresenceVisibility;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MentionResolverTest {
    final MentionResolver resolver = new MentionResolver();

    static NetworkIdentity id(String account, String profile) {
        return new NetworkIdentity(UUID.nameUUIDFromBytes(account.getBytes()), account, profile == null ? null : UUID.randomUUID(),
                profile, "lobby", UUID.randomUUID(), profile == null ? NetworkIdentityScope.ACCOUNT : NetworkIdentityScope.PROFILE,
                PresenceVisibility.PUBLIC);
    }

    final NetworkIdentity korra = id("Alice", "Korra"), fox = id("Bob", "Red Fox"), mako = id("Mako", null), korra2 = id("Carol", "Korra");

    MentionResolution resolve(String message, int maximum, NetworkIdentity... identities) {
        return resolver.resolve(message, List.of(identities), maximum, identity -> "$" + identity.displayName());
    }

    @Test
    void resolvesBareQuotedAndAccountHandles() {
        // A bare handle matches a profile name case-insensitively, and a quoted one may contain
        // spaces. An account name renders as its profile, so @alice becomes $Korra. A handle glued
        // to a word, as in x@Mako, or one matching nobody is left as typed, so only two accounts
        // are notified.
        MentionResolution result = resolve("hi @korra, @\"Red Fox\" mail x@Mako @Nobody @alice", 5, korra, fox, mako);
        assertEquals("hi $Korra, $Red Fox mail x@Mako @Nobody $Korra", result.message());
        assertEquals(Set.of(korra.accountUuid(), fox.accountUuid()), result.mentionedAccounts());
        assertEquals(Set.of(), result.ambiguousHandles());
    }

    @Test
    void sharedNamesAreAmbiguousUnlessSuffixed() {
        // Korra names two identities, so a bare @Korra stays as typed and is reported as
        // ambiguous. The ~carol suffix picks Carol's Korra by account, case-insensitively.
        MentionResolution result = resolve("@Korra and @Korra~carol", 5, korra, korra2);
        assertEquals("@Korra and $Korra", result.message());
        assertEquals(Set.of(korra2.accountUuid()), result.mentionedAccounts());
        assertEquals(Set.of("Korra"), result.ambiguousHandles());
    }

    @Test
    void capLimitsNotifiedAccountsButNotRendering() {
        // With a maximum of 1, only the first mentioned account, Mako, is notified, yet all three
        // handles are still rendered.
        MentionResolution result = resolve("@Mako @Korra @Mako", 1, korra, mako);
        assertEquals("$Mako $Korra $Mako", result.message());
        assertEquals(Set.of(mako.accountUuid()), result.mentionedAccounts());
    }

    @Test
    void suggestionsSuffixSharedBasesAndOfferAccounts() {
        // A profile name shared by two identities is suffixed with each account name, ordered by
        // account. A prefix without @ still completes from account names, and spaces become
        // underscores.
        assertEquals(List.of("@Korra~Alice", "@Korra~Carol"), resolver.suggestions("@ko", List.of(korra2, korra, mako)));
        assertEquals(List.of("@Alice"), resolver.suggestions("al", List.of(korra, mako)));
        assertEquals(List.of("@Red_Fox"), resolver.suggestions("@red", List.of(fox)));
    }
}
