/*
 * Delivers chat from a Discord bridge envelope to the members of a local channel. deliver checks
 * that the channel is registered and has cross-server enabled, parses the envelope into a message,
 * renders it and sends it to the members. Any failed check is logged with the message id and
 * yields false.
 */
package com.dalleren.herochat;

import com.caltevik.herochat.network.BridgeEnvelopeV1;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.entity.Player;

final class TrustedDiscordBridge {
    private TrustedDiscordBridge() {
    }

    static boolean deliver(BridgeEnvelopeV1 envelope) {
        Channel channel = Herochat.getChannelManager().getChannel(envelope.channelId());
        if (channel == null) {
            Herochat.info("Ignored Discord bridge message " + envelope.messageId()
                + " (channel '" + envelope.channelId() + "' is not registered on this server).");
            return false;
        }
        if (!channel.isCrossServer()) {
            Herochat.warning("Rejected Discord bridge message " + envelope.messageId()
                + ": channel '" + channel.getName() + "' does not have cross-server enabled.");
            return false;
        }

        // Any RuntimeException from parsing is treated as a bad message. Its text is logged and
        // the message is dropped.
        DiscordBridgeMessage content;
        try {
            content = DiscordBridgeMessage.parse(envelope.displayName(), envelope.payload());
        } catch (RuntimeException exception) {
            Herochat.warning("Rejected Discord bridge message " + envelope.messageId()
                + ": " + exception.getMessage());
            return false;
        }

        // Rendering once before the loop means every member receives the same component.
        Component rendered = render(content);
        for (Chatter chatter : channel.getMembers()) {
            Player player = chatter.getPlayer();
            // Members whose player is null or offline are skipped. The method still returns true
            // even if nobody received the message.
            if (player != null && player.isOnline()) {
                player.sendMessage(rendered);
            }
        }
        return true;
    }

    static Component render(DiscordBridgeMessage content) {
        Component links = Component.empty();
        for (int i = 0; i < content.attachments().size(); i++) {
            String url = content.attachments().get(i);
            // {index} is 1-based. With the label "[file {index}]" and two URLs, this builds "
            // [file 1] [file 2]". Each link opens its URL when clicked and shows it on hover.
            String label = content.attachmentLabel().replace("{index}", Integer.toString(i + 1));
            links = links.append(Component.text(" "))
                .append(Component.text(label)
                    .clickEvent(ClickEvent.openUrl(url))
                    .hoverEvent(HoverEvent.showText(Component.text(url))));
        }

        // The template is parsed as MiniMessage, while the name and message are inserted unparsed
        // so their text appears literally. With no attachments, <attachments> is an empty
        // component.
        return MiniMessage.miniMessage().deserialize(content.template(),
            Placeholder.unparsed("name", content.displayName()),
            Placeholder.unparsed("message", content.message()),
            Placeholder.component("attachments", links));
    }
}
