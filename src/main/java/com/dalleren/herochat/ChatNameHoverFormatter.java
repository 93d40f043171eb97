/*
 * Converts a legacy section-coded chat line into an Adventure component. When the feature is
 * enabled, it attaches a hover tooltip to the first literal occurrence of the speaker's visible
 * name. The public overload reads the on/off switch and both templates from ConfigManager. The
 * package-private overload takes those values directly. The tags helper rewrites brace
 * placeholders before MiniMessage parses the template.
 */
package com.dalleren.herochat;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class ChatNameHoverFormatter {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private ChatNameHoverFormatter() {
    }

    public static Component decorate(String legacyMessage, String visibleName, ChatHoverData data, ConfigManager config) {
        return decorate(
                legacyMessage,
                visibleName,
                data,
                config.isChatNameHoverEnabled(),
                config.getProfileChatNameHoverFormat(),
                config.getAccountChatNameHoverFormat()
        );
    }

    static Component decorate(String legacyMessage, String visibleName, ChatHoverData data, boolean enabled,
                              String profileTemplate, String accountTemplate) {
        Component message = LEGACY.deserialize(legacyMessage);
        // If hover is disabled, or the name is null or blank, the plain deserialized message is
        // returned and no tooltip is built.
        if (!enabled || visibleName == null || visibleName.isBlank()) {
            return message;
        }

        // Profile-scoped data selects the profile template; otherwise the account template is
        // used. Unparsed placeholders insert each value as literal text, so tag syntax inside
        // player data is not interpreted.
        String template = data.profileScoped() ? profileTemplate : accountTemplate;
        Component hover = MINI_MESSAGE.deserialize(tags(template),
                Placeholder.unparsed("account", data.account()),
                Placeholder.unparsed("profile", data.profile()),
                Placeholder.unparsed("nation", data.nation()),
                Placeholder.unparsed("element", data.element()),
                Placeholder.unparsed("rank", data.rank()),
                Placeholder.unparsed("server", data.server()),
                Placeholder.unparsed("channel", data.channel()));

        // times(1) limits the hover to the first match. If the name is absent, the message comes
        // back without any hover.
        return message.replaceText(TextReplacementConfig.builder()
                .matchLiteral(visibleName)
                .times(1)
                .replacement(match -> match.hoverEvent(HoverEvent.showText(hover)))
                .build());
    }

    // Turns {key} placeholders into MiniMessage <key> tags.
    private static String tags(String template) {
        // A null template becomes an empty tooltip. For example, "{rank} of {nation}" becomes
        // "<rank> of <nation>", and braces around other words stay untouched.
        if (template == null) {
            return "";
        }
        for (String key : List.of("account", "profile", "nation", "element", "rank", "server", "channel")) {
            template = template.replace("{" + key + "}", "<" + key + ">");
        }
        return template;
    }
}
