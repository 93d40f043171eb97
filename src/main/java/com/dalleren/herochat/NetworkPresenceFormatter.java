/*
 * Turns network presence envelopes into chat output by filling user-configured templates.
 * Templates may use {name} tokens, which tags() rewrites into MiniMessage tags before parsing, and
 * text values go in as unparsed placeholders so they show as literal text. render gives a legacy
 * colour-code string built only from envelope fields, while renderComponent builds a hoverable
 * identity component from the configured identity and hover formats, then puts it into the outer
 * template. Both read their formats through the shared config manager and treat missing payload
 * values as "".
 */
package com.dalleren.herochat;

import com.dalleren.herochat.util.Messaging;
import com.caltevik.herochat.network.BridgeEnvelopeV1;
import com.caltevik.herochat.network.BridgeEventType;
import com.caltevik.herochat.network.NetworkIdentity;
import com.caltevik.herochat.network.NetworkIdentityScope;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class NetworkPresenceFormatter {
    private NetworkPresenceFormatter() {
    }

    /**
     * Legacy-text rendering: MiniMessage with the {tokens} as unparsed values, serialized to section
     * codes, then legacy colour codes converted. A null or blank template yields "", and missing
     * payload values become "".
     */
    static String render(String template, BridgeEnvelopeV1 envelope) {
        if (template == null || template.isBlank()) {
            return "";
        }
        // The display name fills both {player} and {identity} here, whereas renderComponent puts a
        // styled component in those slots.
        String name = value(envelope.displayName());
        Component result = MiniMessage.miniMessage().deserialize(tags(template),
            Placeholder.unparsed("player", name),
            Placeholder.unparsed("identity", name),
            Placeholder.unparsed("account", value(envelope.payload().get("identityAccountName"))),
            Placeholder.unparsed("profile", value(envelope.payload().get("identityProfileName"))),
            Placeholder.unparsed("server", value(envelope.sourceServer())),
            Placeholder.unparsed("from_server", value(envelope.payload().get("fromServer"))),
            Placeholder.unparsed("to_server", value(envelope.payload().get("toServer"))));
        return Messaging.formatLegacyColors(LegacyComponentSerializer.legacySection().serialize(result));
    }

    /**
     * The identity is dereferenced at once, so it must not be null. PROFILE scope picks the
     * profile identity format, and any other scope picks the account format.
     */
    static Component renderComponent(String template, BridgeEnvelopeV1 envelope, NetworkIdentity identity) {
        ConfigManager config = Herochat.getConfigManager();
        String identityTemplate = identity.scope() == NetworkIdentityScope.PROFILE
            ? config.getProfileIdentityFormat()
            : config.getAccountIdentityFormat();
        // Recolour the identity's green tags by event type: red for quits, aqua for transfers.
        String transitionColor = "green";
        if (envelope.eventType() == BridgeEventType.PLAYER_QUIT) {
            transitionColor = "red";
        } else if (envelope.eventType() == BridgeEventType.PLAYER_TRANSFER) {
            transitionColor = "aqua";
        }
        // Only the exact "<green>" and "</green>" tags are swapped, so on a quit
        // "<green>{account}</green>" becomes "<red>{account}</red>". Other colours and other event
        // types are left as written.
        identityTemplate = identityTemplate
            .replace("<green>", "<" + transitionColor + ">")
            .replace("</green>", "</" + transitionColor + ">");

        // The hover and identity formats go through deserialize, which defines no identity or
        // player placeholder, so those tokens get no value inside them.
        Component hover = deserialize(config.getPresenceHoverFormat(), identity, envelope);
        Component identityComponent = deserialize(identityTemplate, identity, envelope)
            .hoverEvent(HoverEvent.showText(hover));
        String normalizedTemplate = tags(template);

        // Unlike render, account, profile and server come from the identity rather than the
        // envelope, and identity and player both resolve to the same hoverable component.
        return MiniMessage.miniMessage().deserialize(normalizedTemplate,
            Placeholder.component("identity", identityComponent),
            Placeholder.component("player", identityComponent),
            Placeholder.unparsed("account", identity.accountName()),
            Placeholder.unparsed("profile", value(identity.profileName())),
            Placeholder.unparsed("server", identity.serverId()),
            Placeholder.unparsed("from_server", value(envelope.payload().get("fromServer"))),
            Placeholder.unparsed("to_server", value(envelope.payload().get("toServer"))));
    }

    /**
     * Only the text placeholders are resolved here.
     */
    private static Component deserialize(String template, NetworkIdentity identity, BridgeEnvelopeV1 envelope) {
        return MiniMessage.miniMessage().deserialize(tags(template),
            Placeholder.unparsed("account", identity.accountName()),
            Placeholder.unparsed("profile", value(identity.profileName())),
            Placeholder.unparsed("server", identity.serverId()),
            Placeholder.unparsed("from_server", value(envelope.payload().get("fromServer"))),
            Placeholder.unparsed("to_server", value(envelope.payload().get("toServer"))));
    }

    /**
     * Replacement is literal: "{player} left {server}" becomes "<player> left <server>". Unknown
     * {tokens} stay as plain text, and any MiniMessage tags already in the template pass through
     * unchanged.
     */
    private static String tags(String value) {
        if (value == null) {
            return "";
        }
        return value
            .replace("{identity}", "<identity>")
            .replace("{player}", "<player>")
            .replace("{account}", "<account>")
            .replace("{profile}", "<profile>")
            .replace("{server}", "<server>")
            .replace("{from_server}", "<from_server>")
            .replace("{to_server}", "<to_server>");
    }

    /**
     * Keeps null envelope and identity fields from reaching the placeholder calls.
     */
    private static String value(String input) {
        return input == null ? "" : input;
    }
}
