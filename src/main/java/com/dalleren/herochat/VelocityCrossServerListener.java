/*
 * Bridges Herochat traffic between this Paper backend and a Velocity proxy over one
 * plugin-messaging channel: channel chat, private messages, presence, profile updates and
 * account-link results. Outbound calls build a BridgeEnvelopeV1 stamped with the bridge id and
 * this server's configured name, encode it with the shared codec and send it through an online
 * player, who acts as the carrier. Inbound bytes are copied and moved to the main thread, then
 * decoded, checked for proxy origin, matching target and a first-seen message id, and dispatched
 * by event type. Private messages wait in the pending map until an acknowledgement removes them or
 * the shared timeout reports and clears them all.
 */
package com.dalleren.herochat;

import com.dalleren.herochat.identity.PlayerIdentity;
import com.dalleren.herochat.util.Messaging;
import com.caltevik.herochat.network.BridgeEnvelopeCodec;
import com.caltevik.herochat.network.BridgeEnvelopeV1;
import com.caltevik.herochat.network.BridgeEventType;
import com.caltevik.herochat.network.BridgeOrigin;
import com.caltevik.herochat.network.DiscordPresenceTemplates;
import com.caltevik.herochat.network.ExpiringMessageIds;
import com.caltevik.herochat.network.NetworkIdentity;
import com.caltevik.herochat.network.NetworkIdentityCodec;
import com.caltevik.herochat.network.NetworkIdentityScope;
import com.caltevik.herochat.network.PresenceUpdate;
import com.caltevik.herochat.network.PresenceVisibility;
import com.caltevik.herochat.network.ProtocolException;
import com.caltevik.herochat.network.ServerPresence;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Paper side of the proxy-mediated bridge. It sends protocol-v2 envelopes through an online
 * player as carrier and tracks private messages until the proxy acknowledges them.
 */
final class VelocityCrossServerListener implements NetworkBridge, PluginMessageListener {
    /**
     * Registered for both directions in the constructor and unregistered in shutdown;
     * onPluginMessageReceived ignores any other channel name.
     */
    static final String CHANNEL = "herochat:network";
    /**
     * 40 server ticks, about two seconds at the normal 20 ticks per second. The countdown restarts
     * on every successful private-message send.
     */
    private static final long PM_TIMEOUT_TICKS = 40L;
    private final Herochat plugin = Herochat.getPlugin();
    private final BridgeEnvelopeCodec codec = new BridgeEnvelopeCodec();
    /**
     * An inbound envelope is dispatched only when firstSeen accepts its message id; envelopes
     * rejected earlier in receive never reach this filter.
     */
    private final ExpiringMessageIds seen = new ExpiringMessageIds(100_000, Duration.ofHours(24));
    /**
     * Keyed by the random id sent in PRIVATE_MESSAGE_REQUEST. Entries leave on acknowledgement, on
     * a failed transmit, on timeout, through clearPendingForPlayer or at shutdown.
     */
    private final Map<String, PendingPrivateMessage> pending = new ConcurrentHashMap<>();
    /**
     * Stamped into every outbound envelope; receive does not compare it against the inbound bridge
     * id.
     */
    private final String bridgeId;
    /**
     * At most one timer exists at a time: scheduleTimeout cancels the previous one, the task nulls
     * this field when it fires, and shutdown cancels it.
     */
    private BukkitTask timeoutTask;
    /**
     * Once set, later presence updates no longer send a BACKEND_HELLO; PLAYER_JOIN still sends one
     * every time.
     */
    private boolean snapshotRequested;

    /**
     * Both channel registrations happen during construction, so plugin messages can be received as
     * soon as the object exists.
     */
    VelocityCrossServerListener(String bridgeId) {
        this.bridgeId = bridgeId;
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        plugin.getLogger().info("Using Velocity Herochat network protocol v2 for bridge " + bridgeId + ".");
    }

    @Override
    public void sendChannelMessage(Channel channel, Player sender, String message, String formattedMessage,
                                   String rankPrefix, String rankDisplayName, String playerDisplayName,
                                   Set<UUID> mentionedAccounts) {
        // Without a resolved identity the chat is only logged and not forwarded; nothing here
        // affects local delivery.
        PlayerIdentity identity = Herochat.getIdentityService().resolve(sender).orElse(null);
        if (identity == null) {
            plugin.getLogger().warning("Cannot forward chat for " + sender.getName()
                + ": account identity is unresolved.");
            return;
        }
        // Hover values are taken from the sender's local state at send time, so other servers show
        // what this server knew when the message was sent.
        ChatHoverData hover = ChatHoverData.local(sender, channel);
        // The channel id is lowercased with Locale.ROOT so it matches the lowercase names
        // advertised in the hello payload. Several keys repeat one value under different names,
        // such as rank and rankPrefix. Receivers read formattedMessage first and fall back to
        // message. Mentions are joined by commas, and an empty set becomes an empty string, which
        // parseMentioned treats as no mentions. Map.ofEntries rejects null keys and values, so
        // every value here must be non-null.
        BridgeEnvelopeV1 envelope = envelope(
            UUID.randomUUID().toString(), BridgeEventType.CHANNEL_CHAT, channel.getName().toLowerCase(Locale.ROOT),
            identity, playerDisplayName, Map.ofEntries(
                Map.entry("message", ChatColor.stripColor(message)),
                Map.entry("formattedMessage", formattedMessage),
                Map.entry("rank", ChatColor.stripColor(rankPrefix)),
                Map.entry("rankPrefix", ChatColor.stripColor(rankPrefix)),
                Map.entry("rankDisplayName", ChatColor.stripColor(rankDisplayName)),
                Map.entry("playerDisplayName", ChatColor.stripColor(playerDisplayName)),
                Map.entry("accountName", sender.getName()),
                Map.entry("profileName", ChatColor.stripColor(playerDisplayName)),
                Map.entry("identityAccountName", sender.getName()),
                Map.entry("identityProfileName", ChatColor.stripColor(playerDisplayName)),
                Map.entry("hoverNation", hover.nation()), Map.entry("hoverElement", hover.element()),
                Map.entry("hoverRank", hover.rank()),
                Map.entry("mentionedAccounts", mentionedAccounts.stream().map(UUID::toString)
                    .collect(Collectors.joining(",")))));
        // The boolean result is ignored for channel chat; a failed send is only logged inside
        // transmit.
        transmit(sender, envelope);
    }

    @Override
    public void sendPrivateMessageAsync(Player sender, String targetPlayer, String message) {
        PlayerIdentity identity = Herochat.getIdentityService().resolve(sender).orElse(null);
        if (identity == null) {
            // The sender is told directly here, unlike chat, because nothing else would report
            // that the message was lost.
            sender.sendMessage("[Herochat] Your account identity is unavailable; the message was not sent.");
            return;
        }
        // This id is both the pending key and the envelope id, so the proxy's acknowledgement can
        // name it through ackMessageId.
        String messageId = UUID.randomUUID().toString();
        // Recorded before transmitting so the entry already exists whenever the acknowledgement is
        // handled. A failed send removes it again below.
        pending.put(messageId, new PendingPrivateMessage(
            sender.getUniqueId(), sender.getName(), targetPlayer, message));
        // No channel id is set. The display name is the profile name, and the confirmation shown
        // later is built from the stored pending copy, not from the reply.
        BridgeEnvelopeV1 envelope = envelope(
            messageId, BridgeEventType.PRIVATE_MESSAGE_REQUEST, null, identity, Messaging.profileName(sender),
            Map.of("target", targetPlayer, "message", message));
        // transmit returns false only when encoding or the send throws ProtocolException or
        // IllegalArgumentException.
        if (!transmit(sender, envelope)) {
            pending.remove(messageId);
            sender.sendMessage("[Herochat] Could not send cross-server message (no proxy connection).");
            return;
        }
        // Started only after a successful send. Because the timer is shared and restarted,
        // messages sent in quick succession are all judged 40 ticks after the most recent one.
        scheduleTimeout();
    }

    /**
     * Callers must pass a non-null identity; its account and profile UUIDs are written as strings.
     * The timestamp is the current epoch milliseconds, the origin is PAPER, and the source server
     * is the configured network server id.
     */
    private BridgeEnvelopeV1 envelope(String id, BridgeEventType type, String channelId, PlayerIdentity identity,
                                      String displayName, Map<String, String> payload) {
        // The target server is null because the proxy routes outbound envelopes.
        return new BridgeEnvelopeV1(BridgeEnvelopeV1.VERSION, id, type, Instant.now().toEpochMilli(), bridgeId,
            BridgeOrigin.PAPER, serverName(), null, channelId, identity.accountUuid().toString(),
            identity.profileUuid().toString(), displayName, payload);
    }

    /**
     * Both codec rejections and IllegalArgumentException from sendPluginMessage are logged and
     * reported as false; other exceptions propagate to the caller.
     */
    private boolean transmit(Player carrier, BridgeEnvelopeV1 envelope) {
        try {
            carrier.sendPluginMessage(plugin, CHANNEL, codec.encode(envelope));
            return true;
        } catch (ProtocolException | IllegalArgumentException exception) {
            plugin.getLogger().warning("Rejected outbound network message: " + exception.getMessage());
            return false;
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] bytes) {
        if (!CHANNEL.equals(channel)) {
            return;
        }
        // The lambda runs on a later tick, so it keeps its own copy rather than the array handed
        // to this callback.
        byte[] copy = bytes.clone();
        // Decoding and every handler run on the main server thread, where the Bukkit player,
        // scheduler and event calls below are made.
        Bukkit.getScheduler().runTask(plugin, () -> receive(copy));
    }

    /**
     * Rejections happen in this order: malformed bytes are logged, a wrong origin or target is
     * logged, and a repeated id is dropped silently.
     */
    private void receive(byte[] bytes) {
        BridgeEnvelopeV1 envelope;
        try {
            envelope = codec.decode(bytes);
        } catch (ProtocolException exception) {
            plugin.getLogger().warning("Rejected malformed Velocity bridge message: " + exception.getMessage());
            return;
        }
        // The proxy must be the origin, and this server's name must be the target, compared
        // case-insensitively. A null target fails equalsIgnoreCase and is rejected.
        if (envelope.origin() != BridgeOrigin.VELOCITY || !serverName().equalsIgnoreCase(envelope.targetServer())) {
            plugin.getLogger().warning("Rejected bridge message with invalid origin or target.");
            return;
        }
        if (!seen.firstSeen(envelope.messageId())) {
            return;
        }
        // DISCORD_CHAT goes to TrustedDiscordBridge.deliver with the whole envelope. Outbound-only
        // types such as PRIVATE_MESSAGE_REQUEST or BACKEND_HELLO reach the default branch and are
        // logged.
        switch (envelope.eventType()) {
            case CHANNEL_CHAT -> receiveChannel(envelope);
            case DISCORD_CHAT -> TrustedDiscordBridge.deliver(envelope);
            case PRIVATE_MESSAGE_DELIVERY -> receivePrivateMessage(envelope);
            case ACKNOWLEDGEMENT -> receiveAcknowledgement(envelope);
            case PLAYER_JOIN, PLAYER_QUIT, PLAYER_TRANSFER -> receivePresence(envelope);
            case PRESENCE_UPDATE -> receiveDirectory(envelope);
            case ACCOUNT_LINK_COMPLETED -> receiveAccountLinkCompleted(envelope);
            case ACCOUNT_UNLINK_COMPLETED -> receiveAccountUnlinkCompleted(envelope);
            default -> plugin.getLogger().warning("Ignored unsupported Velocity event " + envelope.eventType());
        }
    }

    private void receiveChannel(BridgeEnvelopeV1 envelope) {
        // The lookup uses the lowercase id from the envelope. Unknown channels and channels not
        // marked cross-server drop the message.
        Channel channel = Herochat.getChannelManager().getChannel(envelope.channelId());
        if (channel == null || !channel.isCrossServer()) {
            return;
        }
        String message = envelope.payload().getOrDefault("formattedMessage",
            envelope.payload().get("message"));
        Set<UUID> mentioned = parseMentioned(envelope.payload().get("mentionedAccounts"));
        // Only a StandardChannel gets mentions, sender name and hover data; any other channel type
        // receives just the message text. If directoryIdentity throws, it throws out of this
        // scheduled task and nothing is delivered.
        if (channel instanceof StandardChannel standard) {
            NetworkIdentity identity = directoryIdentity(envelope);
            ChatHoverData hover = ChatHoverData.remote(identity, channel, envelope.payload());
            standard.sendNetworkMessage(message, mentioned, identity.displayName(), hover);
        } else {
            channel.sendRawMessage(message);
        }
    }

    /**
     * The directory entry for the account wins. Otherwise an identity is rebuilt from the
     * envelope. Example: account A with profile A gives ACCOUNT scope with null profile fields.
     * Account A with profile B gives PROFILE scope, and its generation is the name-based UUID of
     * "A:B", so the same pair always yields the same generation.
     */
    private NetworkIdentity directoryIdentity(BridgeEnvelopeV1 envelope) {
        try {
            UUID accountId = UUID.fromString(envelope.accountUuid());
            NetworkIdentity known = Herochat.getMentionService().directory().get(accountId);
            if (known != null) {
                return known;
            }
            // The identity name fields fall back to the envelope display name when a sender omits
            // them.
            String account = envelope.payload().getOrDefault("identityAccountName", envelope.displayName());
            String profile = envelope.payload().getOrDefault("identityProfileName", envelope.displayName());
            UUID profileId = UUID.fromString(envelope.profileUuid());
            boolean profileScoped = !profileId.equals(accountId);
            return new NetworkIdentity(accountId, account, profileScoped ? profileId : null,
                profileScoped ? profile : null, envelope.sourceServer(),
                profileScoped ? UUID.nameUUIDFromBytes((envelope.accountUuid() + ":"
                    + envelope.profileUuid()).getBytes(StandardCharsets.UTF_8)) : null,
                profileScoped ? NetworkIdentityScope.PROFILE : NetworkIdentityScope.ACCOUNT,
                PresenceVisibility.PUBLIC);
        } catch (RuntimeException invalid) {
            // Any failure, such as a missing or malformed UUID string, surfaces as one
            // IllegalArgumentException with the cause attached.
            throw new IllegalArgumentException("Channel message has no valid sender identity", invalid);
        }
    }

    /**
     * Only the first 20 comma-separated entries are parsed; later entries are never checked. One
     * malformed entry empties the whole result. For example, "u1,u2,bad" returns an empty set.
     * Duplicate UUIDs collapse into one.
     */
    private static Set<UUID> parseMentioned(String value) {
        if (value == null || value.isBlank()) {
            return Set.of();
        }
        try {
            return Arrays.stream(value.split(",")).limit(20).map(UUID::fromString)
                .collect(Collectors.toUnmodifiableSet());
        } catch (IllegalArgumentException invalid) {
            return Set.of();
        }
    }

    private void receivePresence(BridgeEnvelopeV1 envelope) {
        // The directory is updated before the feature checks, so mentions stay current even when
        // presence lines are turned off.
        updateDirectory(envelope);
        ConfigManager config = Herochat.getConfigManager();
        if (!config.isNetworkPresenceEnabled()) {
            return;
        }
        // In server-only mode, ServerPresence.eventFor turns the network event into a local join
        // or quit, or into null for no line. The rebuilt envelope puts the account UUID in both
        // identity slots and the account name as display name, so the line names the account
        // rather than a profile. A PLAYER_JOIN local event uses the join format, and every other
        // event uses the quit format.
        if (config.isServerOnlyPresence()) {
            BridgeEventType localEvent = ServerPresence.eventFor(serverName(), envelope);
            if (localEvent == null) {
                return;
            }
            try {
                NetworkIdentity account = ServerPresence.accountIdentity(serverName(),
                    NetworkIdentityCodec.identity(envelope));
                BridgeEnvelopeV1 local = new BridgeEnvelopeV1(envelope.protocolVersion(),
                    envelope.messageId(), localEvent, envelope.timestamp(), envelope.bridgeId(),
                    envelope.origin(), envelope.sourceServer(), envelope.targetServer(),
                    envelope.channelId(), account.accountUuid().toString(),
                    account.accountUuid().toString(), account.accountName(), envelope.payload());
                String localTemplate = localEvent == BridgeEventType.PLAYER_JOIN
                    ? config.getNetworkJoinFormat() : config.getNetworkQuitFormat();
                if (localTemplate == null || localTemplate.isBlank()) {
                    return;
                }
                for (Player recipient : Bukkit.getOnlinePlayers()) {
                    // Vanished identities are shown only to players holding the vanish-see
                    // permission.
                    if (account.isVisibleTo(recipient.hasPermission("essentials.vanish.see"))) {
                        recipient.sendMessage(NetworkPresenceFormatter.renderComponent(localTemplate, local, account));
                    }
                }
            } catch (RuntimeException invalid) {
                // Identity decoding or rendering errors suppress only this line; the directory
                // update above has already happened.
                plugin.getLogger().warning("Skipped invalid server presence identity");
            }
            return;
        }
        String template = switch (envelope.eventType()) {
            case PLAYER_JOIN -> config.getNetworkJoinFormat();
            case PLAYER_QUIT -> config.getNetworkQuitFormat();
            case PLAYER_TRANSFER -> config.getNetworkTransferFormat();
            // Other event types get an empty template, which shows nothing.
            default -> "";
        };
        // An empty format turns the line off, as on the server-only path.
        if (template == null || template.isBlank()) {
            return;
        }
        NetworkIdentity identity;
        try {
            // If the identity cannot be decoded, the line is rendered from the envelope alone. It
            // then goes to every online player without the vanish filter.
            identity = NetworkIdentityCodec.identity(envelope);
        } catch (RuntimeException legacy) {
            String message = NetworkPresenceFormatter.render(template, envelope);
            if (message.isBlank()) {
                return;
            }
            for (Player recipient : Bukkit.getOnlinePlayers()) {
                recipient.sendMessage(message);
            }
            return;
        }
        for (Player recipient : Bukkit.getOnlinePlayers()) {
            // Same visibility rule as the server-only path: players without the vanish-see
            // permission do not see vanished identities.
            if (!identity.isVisibleTo(recipient.hasPermission("essentials.vanish.see"))) {
                continue;
            }
            recipient.sendMessage(NetworkPresenceFormatter.renderComponent(template, envelope, identity));
        }
    }

    /**
     * A PRESENCE_UPDATE only maintains the mention directory and never prints a line.
     */
    private void receiveDirectory(BridgeEnvelopeV1 envelope) {
        updateDirectory(envelope);
    }

    /**
     * The operation and identity are both decoded from the envelope. UPSERT stores the identity,
     * REMOVE deletes by account and generation, and any other operation changes nothing. Decoding
     * errors are logged and skipped.
     */
    private void updateDirectory(BridgeEnvelopeV1 envelope) {
        try {
            PresenceUpdate operation = NetworkIdentityCodec.operation(envelope);
            NetworkIdentity identity = NetworkIdentityCodec.identity(envelope);
            if (operation == PresenceUpdate.UPSERT) {
                Herochat.getMentionService().directory().upsert(identity);
            } else if (operation == PresenceUpdate.REMOVE) {
                Herochat.getMentionService().directory().remove(identity.accountUuid(), identity.generation());
            }
        } catch (RuntimeException invalid) {
            plugin.getLogger().warning("Ignored invalid identity directory update: " + invalid.getMessage());
        }
    }

    private void receivePrivateMessage(BridgeEnvelopeV1 envelope) {
        // The target is looked up among local players by the name in the payload. If the target is
        // missing or offline, the message is dropped here without any reply.
        Player target = NetworkBridgeManager.getLocalPlayer(envelope.payload().get("target"));
        if (target == null || !target.isOnline()) {
            return;
        }
        String senderName = envelope.displayName();
        // {msg} is replaced last, so placeholder tokens typed inside the message are not expanded
        // by the earlier replacements. The partner shows as name@server with the server in gray.
        String format = Herochat.getChannelManager().getConversationFormat()
            .replace("{convoaddress}", "From")
            .replace("{convoplainpartner}", senderName)
            .replace("{convopartner}", senderName + ChatColor.GRAY + "@" + envelope.sourceServer())
            .replace("{msg}", envelope.payload().get("message"));
        format = Messaging.formatPAPITags(target, format);
        target.sendMessage(ChatColor.translateAlternateColorCodes('&', format));
        Chatter targetChatter = Herochat.getChatterManager().getChatter(target);
        UUID remoteId;
        // The account UUID from the envelope is preferred. If it does not parse, a name-based UUID
        // of "name@server", such as "Alex@lobby", gives the same sender on the same server a
        // stable id.
        try {
            remoteId = UUID.fromString(envelope.accountUuid());
        } catch (RuntimeException ignored) {
            remoteId = UUID.nameUUIDFromBytes((senderName + "@" + envelope.sourceServer())
                .getBytes(StandardCharsets.UTF_8));
        }
        // An existing chatter is reused; otherwise a RemoteChatter stands in. Setting it as the
        // last source lets the target reply to this sender.
        Chatter remote = Herochat.getChatterManager().getChatter(remoteId);
        if (remote == null) {
            remote = new CrossServerListener.RemoteChatter(senderName, remoteId);
        }
        if (targetChatter != null) {
            targetChatter.setLastPrivateMessageSource(remote);
        }
    }

    private void receiveAcknowledgement(BridgeEnvelopeV1 envelope) {
        String acknowledged = envelope.payload().get("ackMessageId");
        // Removing the entry ensures a message is confirmed at most once. If the id is unknown,
        // has timed out or has been cleared, nothing happens.
        PendingPrivateMessage pm = pending.remove(acknowledged);
        if (pm == null) {
            return;
        }
        Player sender = Bukkit.getPlayer(pm.senderId());
        if (sender == null || !sender.isOnline()) {
            return;
        }
        // Both "delivered" and "duplicate" count as success. Any other status, including a missing
        // one, is reported as the target being offline.
        if ("delivered".equals(envelope.payload().get("status"))
            || "duplicate".equals(envelope.payload().get("status"))) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                "To: " + pm.target() + ": " + pm.message()));
        } else {
            sender.sendMessage("[Herochat] Player '" + pm.target() + "' is not online on the network.");
        }
    }

    /**
     * Handles an account-link confirmation forwarded from Velocity. The link is recorded; for an
     * online player the reward commands and the broadcast run, and the link event is fired.
     */
    private void receiveAccountLinkCompleted(BridgeEnvelopeV1 envelope) {
        UUID accountId;
        try {
            accountId = UUID.fromString(envelope.accountUuid());
        } catch (IllegalArgumentException | NullPointerException ex) {
            plugin.getLogger().warning("Received ACCOUNT_LINK_COMPLETED with invalid UUID: "
                + envelope.accountUuid());
            return;
        }
        // A missing payload or discordId yields "", which fails the digit check below, so the link
        // is rejected.
        String discordId = envelope.payload() != null
            ? envelope.payload().getOrDefault("discordId", "") : "";
        String discordTag = envelope.payload() != null
            ? envelope.payload().getOrDefault("discordTag", "Discord") : "Discord";
        // Only 1 to 20 ASCII digits are accepted, which also keeps the id from adding or splitting
        // arguments when it fills {discord_id}.
        if (!discordId.matches("[0-9]{1,20}")) {
            plugin.getLogger().warning("Received account link with an invalid Discord account ID");
            return;
        }

        // The link is recorded before the stateSync check, so sync messages still update the local
        // store.
        Herochat.getAccountLinkManager().recordLink(accountId, discordId, discordTag);

        // A state sync only records the link: no in-game message, no reward
        // commands and no event.
        if ("true".equals(envelope.payload().get("stateSync"))) {
            return;
        }

        // The reward commands, broadcast and profile refresh apply only if the player is online on
        // this server.
        Player player = Bukkit.getPlayer(accountId);
        if (player != null && player.isOnline()) {
            // Rewards run only for reward-eligible, non-forced links whose
            // reward claim succeeds.
            List<String> rewardCommands = Herochat.getConfigManager().getAccountLinkingRewardCommands();
            // The && operators short-circuit, so claimReward runs last and is attempted only when
            // commands exist and the link is eligible and not forced.
            if (!rewardCommands.isEmpty()
                    && "true".equals(envelope.payload().get("rewardEligible"))
                    && !"true".equals(envelope.payload().get("forceLinked"))
                    && Herochat.getAccountLinkManager().claimReward(accountId)) {
                for (String cmd : rewardCommands) {
                    // The player name and Discord id are inserted as they are; only the Discord
                    // tag goes through commandArgument.
                    String populated = cmd
                        .replace("{player}", player.getName())
                        .replace("{account_uuid}", accountId.toString())
                        .replace("{discord_id}", discordId)
                        .replace("{discord_tag}", commandArgument(discordTag));
                    // A failed command is logged, and the loop still runs the remaining commands.
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), populated)) {
                        plugin.getLogger().warning("Account-link reward command failed for " + accountId);
                    }
                }
            }

            if (Herochat.getConfigManager().isAccountLinkingBroadcastEnabled()) {
                Component component = AccountLinkMessages.broadcast(
                    Herochat.getConfigManager().getAccountLinkingBroadcastFormat(),
                    player.getName(), discordId, discordTag);
                for (Player recipient : Bukkit.getOnlinePlayers()) {
                    recipient.sendMessage(component);
                }
            }

            // Refresh the player's profile on the proxy.
            dispatchProfileUpdate(player);
        }
        // Fire the event even when the player is offline; the player is then null.
        Bukkit.getPluginManager().callEvent(
            new AccountLinkCompletedEvent(player, accountId, discordId, discordTag));
    }

    /**
     * Reduces a value to a single command argument: whitespace and control characters are
     * removed so the value cannot add or split arguments of a console command.
     */
    private static String commandArgument(String value) {
        // Example: "Some Name#12" becomes "SomeName#12". The pattern removes ASCII whitespace and
        // control characters, plus the listed Unicode spaces, separators, zero-width characters
        // and byte-order mark.
        return value.replaceAll("[\\s\\p{Cntrl}\\u0085\\u00A0\\u1680\\u2000-\\u200B\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]", "");
    }

    /**
     * Handles an account-unlink confirmation forwarded from Velocity: drops the local record
     * and, unless this is a state sync, fires the unlink event. No reward command runs.
     */
    private void receiveAccountUnlinkCompleted(BridgeEnvelopeV1 envelope) {
        UUID accountId;
        try {
            accountId = UUID.fromString(envelope.accountUuid());
        } catch (IllegalArgumentException | NullPointerException ex) {
            plugin.getLogger().warning("Received ACCOUNT_UNLINK_COMPLETED with invalid UUID: "
                + envelope.accountUuid());
            return;
        }
        // The Discord id is not validated here; it is only passed on to the event, and an empty
        // string stands in when it is absent.
        String discordId = envelope.payload() != null
            ? envelope.payload().getOrDefault("discordId", "") : "";

        // The unlink is recorded before the stateSync check, mirroring the link handler.
        Herochat.getAccountLinkManager().recordUnlink(accountId);

        // State sync needs only the record update above.
        if ("true".equals(envelope.payload().get("stateSync"))) {
            return;
        }

        // Null when the player is not online here; the event is fired regardless.
        Player player = Bukkit.getPlayer(accountId);
        // No broadcast; no reward command on unlink.
        Bukkit.getPluginManager().callEvent(
            new AccountUnlinkCompletedEvent(player, accountId, discordId));
    }

    /**
     * Sends a {@link BridgeEventType#ACCOUNT_PROFILE_UPDATE} payload for the given player
     * through {@link #sendPlayerEvent}. Failures are logged by {@link #transmit}.
     *
     * @param player the online player whose proxy-side identity record should be refreshed
     */
    void dispatchProfileUpdate(Player player) {
        // Returns without sending anything when the player is null, offline or has no resolved
        // identity.
        if (player == null || !player.isOnline()) {
            return;
        }
        PlayerIdentity identity = Herochat.getIdentityService().resolve(player).orElse(null);
        if (identity == null) {
            return;
        }
        // The profile display name falls back to the account name.
        String profileName = Herochat.getIdentityService().displayName(player).orElse(player.getName());
        // Hover fields come from the default channel; without one they fall back to "None".
        Channel defaultChan = Herochat.getChannelManager().getDefaultChannel();
        ChatHoverData hover = defaultChan != null ? ChatHoverData.local(player, defaultChan) : null;
        // Each value appears under a camelCase key and a snake_case key. Through sendPlayerEvent
        // this type sends no hello, leaves the directory untouched, and uses the account name as
        // display name.
        Map<String, String> payload = new HashMap<>();
        payload.put("characterName", profileName);
        payload.put("character_name", profileName);
        payload.put("playerName", player.getName());
        payload.put("player_name", player.getName());
        payload.put("nation", hover != null ? hover.nation() : "None");
        payload.put("element", hover != null ? hover.element() : "None");
        String primaryGroup = LuckPermsRankResolver.primaryGroup(player);
        payload.put("primaryGroup", primaryGroup);
        payload.put("primary_group", primaryGroup);
        sendPlayerEvent(BridgeEventType.ACCOUNT_PROFILE_UPDATE, player, payload);
    }

    /**
     * When the timer fires, every sender still pending and online is told, then the whole map is
     * cleared. One timer therefore covers every sender's outstanding messages.
     */
    private void scheduleTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (PendingPrivateMessage pm : pending.values()) {
                Player sender = Bukkit.getPlayer(pm.senderId());
                if (sender != null) {
                    sender.sendMessage("[Herochat] The proxy did not acknowledge your message.");
                }
            }
            pending.clear();
            timeoutTask = null;
        }, PM_TIMEOUT_TICKS);
    }

    @Override
    public void clearPendingForPlayer(String name) {
        // Matches by sender name, ignoring case. The shared timer stays scheduled.
        pending.values().removeIf(pm -> pm.senderName().equalsIgnoreCase(name));
    }

    @Override
    public void sendPlayerEvent(BridgeEventType type, Player player, Map<String, String> payload) {
        // Only these five types are forwarded; others, such as PLAYER_QUIT, return without
        // sending.
        if (type != BridgeEventType.PLAYER_JOIN && type != BridgeEventType.PRESENCE_UPDATE
                && type != BridgeEventType.PLAYER_DEATH && type != BridgeEventType.PLAYER_ADVANCEMENT
                && type != BridgeEventType.ACCOUNT_PROFILE_UPDATE) {
            return;
        }
        PlayerIdentity identity = Herochat.getIdentityService().resolve(player).orElse(null);
        if (identity == null) {
            return;
        }
        // Announce the backend to the proxy on every join, and on the first
        // presence update.
        if (type == BridgeEventType.PLAYER_JOIN
                || (type == BridgeEventType.PRESENCE_UPDATE && !snapshotRequested)) {
            snapshotRequested = true;
            // Advertise the configured Discord presence templates, the
            // cross-server channels and the identity scope.
            ConfigManager config = Herochat.getConfigManager();
            // The hello advertises the Discord templates as encoded by NetworkIdentityCodec, the
            // JVM start time in epoch milliseconds, the lowercase cross-server channel names
            // joined by commas, and the identity scope. It goes out before the event itself,
            // through the same carrier player.
            DiscordPresenceTemplates discordTemplates = new DiscordPresenceTemplates(
                config.getDiscordJoinFormat(), config.getDiscordQuitFormat(),
                config.getDiscordTransferFormat(),
                config.getDiscordProfileIdentityFormat(),
                config.getDiscordAccountIdentityFormat());
            Map<String, String> helloPayload = new HashMap<>(
                NetworkIdentityCodec.discordTemplates(discordTemplates));
            helloPayload.put("component", "herochat-paper");
            helloPayload.put("statusCapability", "1");
            helloPayload.put("processStartedAt", Long.toString(
                ManagementFactory.getRuntimeMXBean().getStartTime()));
            String activeChannels = Herochat.getChannelManager().getChannels().stream()
                .filter(Channel::isCrossServer).map(Channel::getName)
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(","));
            helloPayload.put("channels", activeChannels);
            helloPayload.put("identityScope", config.getIdentityScope().name());
            BridgeEnvelopeV1 hello = envelope(UUID.randomUUID().toString(),
                BridgeEventType.BACKEND_HELLO, null, identity, player.getName(), Map.copyOf(helloPayload));
            transmit(player, hello);
        }
        Map<String, String> effectivePayload = payload;
        NetworkIdentity networkIdentity = null;
        // Only joins and presence updates carry identity fields. presenceOperation defaults to
        // UPSERT, and an unknown name makes valueOf throw IllegalArgumentException. The local
        // directory is updated to match what is sent.
        if (type == BridgeEventType.PLAYER_JOIN || type == BridgeEventType.PRESENCE_UPDATE) {
            PresenceUpdate operation = PresenceUpdate.valueOf(payload.getOrDefault("presenceOperation", "UPSERT"));
            networkIdentity = networkIdentity(player, identity, payload);
            effectivePayload = NetworkIdentityCodec.payload(payload, networkIdentity, operation);
            if (operation == PresenceUpdate.UPSERT) {
                Herochat.getMentionService().directory().upsert(networkIdentity);
            } else if (operation == PresenceUpdate.REMOVE) {
                Herochat.getMentionService().directory().remove(
                    networkIdentity.accountUuid(), networkIdentity.generation());
            }
        }
        // A join carries the network identity's display name; every other type, including
        // PRESENCE_UPDATE, carries the account name.
        String displayName = type == BridgeEventType.PLAYER_JOIN
            ? networkIdentity == null ? Messaging.profileName(player) : networkIdentity.displayName()
            : player.getName();
        transmit(player, envelope(UUID.randomUUID().toString(), type, null, identity, displayName, effectivePayload));
    }

    /**
     * In PROFILE scope the payload must hold a UUID string under identityGeneration, or
     * UUID.fromString throws. ACCOUNT scope leaves the profile id, profile name and generation
     * null. A player counts as vanished when any "vanished" metadata value is true.
     */
    private NetworkIdentity networkIdentity(Player player, PlayerIdentity identity, Map<String, String> payload) {
        NetworkIdentityScope scope = Herochat.getConfigManager().getIdentityScope();
        UUID generation = scope == NetworkIdentityScope.PROFILE
            ? UUID.fromString(payload.get("identityGeneration")) : null;
        boolean vanished = player.hasMetadata("vanished")
            && player.getMetadata("vanished").stream().anyMatch(MetadataValue::asBoolean);
        return new NetworkIdentity(identity.accountUuid(), player.getName(),
            scope == NetworkIdentityScope.PROFILE ? identity.profileUuid() : null,
            scope == NetworkIdentityScope.PROFILE ? Herochat.getIdentityService().displayName(player).orElse(null) : null,
            serverName(), generation, scope,
            vanished ? PresenceVisibility.VANISHED : PresenceVisibility.PUBLIC);
    }

    /**
     * Pending senders are dropped without notice, the mention directory is emptied, and both
     * channel registrations are removed.
     */
    @Override
    public void shutdown() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        pending.clear();
        Herochat.getMentionService().directory().clear();
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL, this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
    }

    private String serverName() {
        // Read from the configuration on every call rather than cached.
        return Herochat.getConfigManager().getNetworkServerId();
    }

    /**
     * Keeps what the acknowledgement and timeout paths need to answer the sender, and the name
     * that clearPendingForPlayer matches.
     */
    private record PendingPrivateMessage(UUID senderId, String senderName, String target, String message) {
    }
}
