/*
 * Tests the rendering of presence events into Discord text, with default and custom templates. Two
 * identities share one account: an account-scope one without a profile name, and a profile-scope
 * one that adds a profile name and its own UUIDs.
 */
package com.caltevik.herochat.network;

import static com.caltevik.herochat.network.BridgeEventType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class DiscordPresenceFormatterTest {
    static final NetworkIdentity ACCOUNT = new NetworkIdentity(UUID.randomUUID(), "Carol", null, null, "lobby", null,
            NetworkIdentityScope.ACCOUNT, PresenceVisibility.PUBLIC);
    static final NetworkIdentity PROFILE = new NetworkIdentity(ACCOUNT.accountUuid(), "Carol", UUID.randomUUID(), "Red Fox",
            "lobby", UUID.randomUUID(), NetworkIdentityScope.PROFILE, PresenceVisibility.PUBLIC);

    @Test
    void defaultTemplatesRenderTheIdentityOfItsScope() {
        // The four-argument overload uses the default templates.
        assertEquals("Carol joined the network.", DiscordPresenceFormatter.render(PLAYER_JOIN, ACCOUNT, null, null));
        // By default a profile identity shows its profile name followed by the account name in
        // parentheses.
        assertEquals("Red Fox (@Carol) left the network.", DiscordPresenceFormatter.render(PLAYER_QUIT, PROFILE, null, null));
        // A blank destination server renders as "unknown".
        assertEquals("Carol transferred from survival to unknown.",
                DiscordPresenceFormatter.render(PLAYER_TRANSFER, ACCOUNT, "survival", " ", null));
        // An event type without a template renders as an empty string.
        assertEquals("", DiscordPresenceFormatter.render(PLAYER_DEATH, ACCOUNT, null, null));
    }

    @Test
    void customTemplatesFillEveryPlaceholderAndMissingOnesRenderEmpty() {
        // Arguments are the join, quit, transfer, profile-identity and account-identity templates,
        // and the null quit template renders empty.
        DiscordPresenceTemplates templates = new DiscordPresenceTemplates(
                "{player} on {server} ({from_server}>{to_server})", null, "{identity}", "{profile}/{account}/{identity}", "{account}");
        // {player} expands through the profile-identity template, inside which {identity} renders
        // empty. {server} is the identity's own server, and {from_server} and {to_server} are the
        // two trailing arguments.
        assertEquals("Red Fox/Carol/ on lobby (a>b)", DiscordPresenceFormatter.render(PLAYER_JOIN, PROFILE, "a", "b", templates));
        assertEquals("", DiscordPresenceFormatter.render(PLAYER_QUIT, PROFILE, "a", "b", templates));
        // With an account identity, {profile} renders as "unknown" rather than empty.
        assertEquals("unknown", DiscordPresenceFormatter.render(PLAYER_TRANSFER, ACCOUNT, null, null,
                new DiscordPresenceTemplates(null, null, "{profile}", null, null)));
    }
}
