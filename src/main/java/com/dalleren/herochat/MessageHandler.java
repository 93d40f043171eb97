package com.dalleren.herochat;

import com.dalleren.herochat.util.Messaging;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The chat pipeline: checks that the player may speak, formats the line and delivers it to the
 * channel members who hear it, to the console log and, for a cross-server channel, to the bridge.
 */
public class MessageHandler {
    /**
     * Uses the same placeholders as a channel format. {msg} receives the emote action.
     */
    private static final String EMOTE_FORMAT = "{color}* {sender} {color}{msg}";
    /**
     * True means the player's account is muted. It is checked after the channel's own rules.
     */
    private final Predicate<UUID> accountMuted;

    public MessageHandler(Predicate<UUID> accountMuted) {
        this.accountMuted = accountMuted;
    }

    public String getServerName() {
        return Herochat.getConfigManager().getNetworkServerId();
    }

    /** Handles a chat line on the main thread; the format takes "[channel] player" and the plain text. */
    public void handle(Player player, Component message, String format) {
        Chatter chatter = Herochat.getChatterManager().getChatter(player);
        // No chatter yet for this player, so the line is refused with a notice instead of being
        // delivered.
        if (chatter == null) {
            tell(player, "messageHandler_notReady", null);
            return;
        }
        handle(player, chatter.getActiveChannel(), message, format);
    }

    /** Speaks in the given channel, which need not be the active one (quick messages). */
    public void handle(Player player, Channel channel, Component message, String format) {
        Chatter chatter = Herochat.getChatterManager().getChatter(player);
        if (channel == null) {
            tell(player, "messageHandler_noChannel", null);
            return;
        }
        // Every result other than the three named ones is reported as missing permission.
        String refusal = switch (chatter.canSpeak(channel)) {
            case ALLOWED -> null;
            case MUTED -> "messageHandler_muted";
            case INVALID -> "messageHandler_notInChannel";
            default -> "messageHandler_noPermission";
        };
        // Checked only when the channel allows the line. A player muted in both ways sees the
        // channel's refusal.
        if (refusal == null && accountMuted.test(player.getUniqueId())) refusal = "messageHandler_accountMuted";
        if (refusal != null) {
            tell(player, refusal, channel);
            return;
        }
        // The Component becomes §-coded legacy text, because the formatting below works on
        // strings.
        deliver(player, chatter, channel, channel.getFormat(), LegacyComponentSerializer.legacySection().serialize(message), format);
    }

    /** Delivers an emote; the caller checks the emote permission. An account mute still refuses it. */
    public void sendEmote(Player player, Channel channel, String action) {
        Chatter chatter = Herochat.getChatterManager().getChatter(player);
        if (chatter == null) return;
        if (accountMuted.test(player.getUniqueId())) {
            tell(player, "messageHandler_accountMuted", channel);
            return;
        }
        // The log line reads as "* [Global] name waves", with the channel name and the plain
        // player name.
        deliver(player, chatter, channel, EMOTE_FORMAT, action, "* %1$s %2$s");
    }

    private void deliver(Player player, Chatter chatter, Channel channel, String channelFormat, String text, String logFormat) {
        ConfigManager config = Herochat.getConfigManager();
        // Without the colour permission, codes already in the text are dropped and & stays literal.
        text = chatter.canColorMessages(channel, channel.getColor()) == Chatter.Result.ALLOWED
                ? Messaging.formatLegacyColors(text) : ChatColor.stripColor(text);
        // Mentions are resolved on the text after colour handling, so they match what recipients
        // see.
        MentionResolution mentions = Herochat.getMentionService().resolve(player, text);
        String group = LuckPermsRankResolver.primaryGroup(player);
        String rank = LuckPermsRankResolver.displayName(player, group);
        String visibleName = Messaging.profileName(player);
        // Placeholders and colour codes are applied to the format before the message goes in, so
        // a player cannot use them in chat without the colour permission.
        String line = Messaging.formatLegacyColors(Messaging.formatPAPITags(player,
                        channelFormat.replace("{default}", ChannelManager.getStandardFormat()))
                .replace("{color}", channel.getColor().toString())
                .replace("{nick}", Objects.requireNonNullElse(channel.getNick(), channel.getName()))
                .replace("{name}", channel.getName())
                .replace("{sender}", LuckPermsRankResolver.nameColor(player) + visibleName)
                .replace("{plainsender}", player.getName())
                .replace("{rank}", rank)
                .replace("{group}", group))
                .replace("{msg}", mentions.message().replace("§r", channel.getColor().toString()));

        // Built once and shared by every recipient of this line.
        ChatHoverData hover = ChatHoverData.local(player, channel);
        for (Chatter member : channel.getMembers()) {
            Player recipient = member.getPlayer();
            // Skipped: offline members, members ignoring the sender, members in another world of a
            // single-world channel, and members out of range.
            if (recipient == null || !recipient.isOnline() || member.isIgnoring(chatter)) continue;
            if (!channel.isCrossWorld() && !recipient.getWorld().getName().equals(player.getWorld().getName())) continue;
            if (!chatter.isInRange(member, channel.getDistance())) continue;
            recipient.sendMessage(ChatNameHoverFormatter.decorate(line, visibleName, hover, config));
            Herochat.getMentionService().notifyIfMentioned(recipient, mentions.mentionedAccounts());
        }
        // Logged once per line, whether or not anyone received it, with colour codes stripped.
        Herochat.info(String.format(logFormat, "[" + channel.getName() + "] " + player.getName(), ChatColor.stripColor(mentions.message())));
        if (channel.isCrossServer()) {
            // The bridge gets both the plain message and the formatted line, along with the rank
            // data and mentions.
            NetworkBridgeManager.sendChannelMessage(channel, player, mentions.message(), line, group, rank, visibleName,
                    mentions.mentionedAccounts());
        }
    }

    private static void tell(Player player, String key, Channel channel) {
        // With no channel, the {channel} placeholder becomes empty.
        Messaging.tell(player, key, "channel", channel == null ? "" : channel.getName());
    }
}
