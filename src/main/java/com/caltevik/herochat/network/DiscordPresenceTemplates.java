/*
 * Holds the five templates the presence formatter fills in. defaults() gives English fallbacks,
 * where a profile identity shows the profile name followed by @ and the account name.
 */
package com.caltevik.herochat.network;

public record DiscordPresenceTemplates(
    String joinFormat,
    String quitFormat,
    String transferFormat,
    String profileIdentityFormat,
    String accountIdentityFormat
) {

    public static DiscordPresenceTemplates defaults() {
        return new DiscordPresenceTemplates(
            "{identity} joined the network.",
            "{identity} left the network.",
            "{identity} transferred from {from_server} to {to_server}.",
            "{profile} (@{account})",
            "{account}"
        );
    }
}
