/*
 * Builds presence announcement text in two passes. The first fills the identity template chosen by
 * the identity's scope. The second fills the event template, where {identity} and {player} take
 * the first pass's result. With defaults, profile "Red Fox" of account "fox01" moving from hub to
 * arena renders "Red Fox (@fox01) transferred from hub to arena."
 */
package com.caltevik.herochat.network;

public final class DiscordPresenceFormatter {

    private DiscordPresenceFormatter() {
    }

    public static String render(BridgeEventType type, NetworkIdentity identity, String fromServer, String toServer) {
        return render(type, identity, fromServer, toServer, DiscordPresenceTemplates.defaults());
    }

    public static String render(
        BridgeEventType type,
        NetworkIdentity identity,
        String fromServer,
        String toServer,
        DiscordPresenceTemplates templates
    ) {
        DiscordPresenceTemplates selected = templates == null ? DiscordPresenceTemplates.defaults() : templates;
        String identityFormat = identity.scope() == NetworkIdentityScope.PROFILE
            ? selected.profileIdentityFormat()
            : selected.accountIdentityFormat();
        // An empty identity is passed here, so {identity} or {player} inside an identity template
        // render as nothing.
        String renderedIdentity = replace(identityFormat, identity, fromServer, toServer, "");
        String eventFormat = switch (type) {
            case PLAYER_JOIN -> selected.joinFormat();
            case PLAYER_QUIT -> selected.quitFormat();
            case PLAYER_TRANSFER -> selected.transferFormat();
            // Event types other than join, quit and transfer yield an empty string.
            default -> "";
        };
        return replace(eventFormat, identity, fromServer, toServer, renderedIdentity);
    }

    private static String replace(
        String template,
        NetworkIdentity identity,
        String fromServer,
        String toServer,
        String renderedIdentity
    ) {
        // A null template in custom templates renders as empty instead of throwing.
        if (template == null) return "";
        return template
            .replace("{identity}", renderedIdentity)
            .replace("{player}", renderedIdentity)
            .replace("{account}", safe(identity.accountName()))
            .replace("{profile}", safe(identity.profileName()))
            .replace("{server}", safe(identity.serverId()))
            .replace("{from_server}", safe(fromServer))
            .replace("{to_server}", safe(toServer));
    }

    /**
     * Null or blank values show as "unknown".
     */
    private static String safe(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }
}
