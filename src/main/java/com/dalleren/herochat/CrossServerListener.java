/*
 * Relays channel chat lines and private messages between the backends of a BungeeCord network by
 * writing plugin messages that an online player carries to the proxy, and by reading the proxy's
 * replies. One instance, built from the configured server list, registers both channels and polls
 * each backend's PlayerList every 200 ticks. Incoming bytes are moved onto the main thread. There,
 * PlayerList replies rebuild a lowercase index of network players, and Forward, Herochat or direct
 * PM/CHAT packets are decoded and delivered to local channels or players. A PM to a target not yet
 * known waits in a pending map until a PlayerList reply shows the target online, or until a
 * 40-tick timeout reports failure to the sender. shutdown must run before another instance can be
 * constructed.
 */
package com.dalleren.herochat;

import com.dalleren.herochat.util.Messaging;
import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles BungeeCord plugin-messaging subchannels: Forward broadcasts, PlayerList replies, and direct PM/CHAT.
 *
 * <p>Registered for both legacy {@code BungeeCord} and modern {@code bungee:plugin} channels.
 */
public class CrossServerListener implements PluginMessageListener {

	private static final String LEGACY_CHANNEL = "BungeeCord";
	private static final String MODERN_CHANNEL = "bungee:plugin";
	private static final String CHAT_SUBCHANNEL = "Herochat";
	/**
	 * Ticks a pending PM may wait for discovery, about two seconds at 20 ticks per second. The
	 * window restarts whenever schedulePmTimeout runs, so it counts from the latest resolution
	 * pass that left messages pending.
	 */
	private static final long PM_LOOKUP_TIMEOUT_TICKS = 40L;

	/**
	 * Set by the constructor and cleared by shutdown. The static helpers return quietly while it
	 * is null, but getInstance throws.
	 */
	private static CrossServerListener instance;

	public static CrossServerListener getInstance() {
		if (instance == null) {
			throw new IllegalStateException(
					"Cross-server chat is not initialized. Set use-cross-server: true and configure servers in config.yml.");
		}
		return instance;
	}

	/**
	 * Returns {@code true} if {@code playerName} is online on this backend (case-insensitive match).
	 */
	public static boolean isOnThisBackend(String playerName) {
		if (playerName == null || playerName.isEmpty()) {
			return false;
		}
		// Linear scan of online players on every call. equalsIgnoreCase makes "steve" match a
		// player named "Steve".
		for (Player online : Bukkit.getOnlinePlayers()) {
			if (online.getName().equalsIgnoreCase(playerName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the online {@link Player} on this backend with a case-insensitive name match, or {@code null}.
	 */
	public static Player getLocalPlayer(String playerName) {
		if (playerName == null || playerName.isEmpty()) {
			return null;
		}
		for (Player online : Bukkit.getOnlinePlayers()) {
			if (online.getName().equalsIgnoreCase(playerName)) {
				return online;
			}
		}
		return null;
	}

	/**
	 * Replies to BungeeCord requests this listener never acts on. They are dropped without a debug
	 * line, while any other unknown subchannel is logged.
	 */
	private static final Set<String> IGNORED_SUBCHANNELS = Set.of(
			"GetServers", "GetServer", "Connect", "ConnectOther", "IP",
			"UUID", "UUIDOther", "PlayerCount", "KickPlayer",
			"KickPlayerBungeeCord", "GetLang");

	/**
	 * Server name mapped to the exact names in that server's latest PlayerList reply. It is
	 * written only by handlePlayerList, which runs on the main thread through the scheduler.
	 */
	private final Map<String, Set<String>> playersByServer = new HashMap<>();
	/**
	 * Backends polled one by one. They are filled only by the constructor.
	 */
	private final Set<String> servers = new HashSet<String>();

	/**
	 * Keyed by sender name, ":" and the lowercased target. A second PM from the same sender to the
	 * same target, in any casing, replaces the first. clearPendingForPlayer depends on this key
	 * shape.
	 */
	private final Map<String, PendingPrivateMessage> pendingPMs = new ConcurrentHashMap<>();

	/** Lowercase name of every player listed by the latest PlayerList responses. */
	private final Set<String> networkPlayersLower = ConcurrentHashMap.newKeySet();

	/** Lowercase name -> exact name as reported by a backend. */
	private final Map<String, String> networkPlayerExactName = new ConcurrentHashMap<>();

	/** Lowercase name -> backend server that reported the player. */
	private final Map<String, String> networkPlayerBackend = new ConcurrentHashMap<>();

	/**
	 * Repeating PlayerList poll started by the constructor.
	 */
	private BukkitTask playerListTask;
	/**
	 * At most one live timeout. schedulePmTimeout cancels the old task before storing a new one.
	 */
	private BukkitTask pmTimeoutTask;

	public CrossServerListener(Collection<String> serverList) {
		if (instance != null) {
			throw new IllegalStateException("CrossServerListener is already initialized.");
		}
		instance = this;
		// The server list is copied, so later changes to the caller's collection do not reach the
		// poll.
		servers.addAll(serverList);

		Herochat plugin = Herochat.getPlugin();
		registerPluginChannels(plugin);

		// The first poll runs after 20 ticks, then every 200 ticks (about ten seconds).
		playerListTask = Bukkit.getScheduler().runTaskTimer(plugin, this::pollPlayerLists, 20L, 200L);
	}

	/** Pending PM waiting on network player discovery. */
	private static final class PendingPrivateMessage {
		/**
		 * Player who issued the PM; the timeout notice and the delivery confirmation go to this
		 * player.
		 */
		final Player sender;
		final String targetPlayer;
		final String message;

		PendingPrivateMessage(Player sender, String targetPlayer, String message) {
			this.sender = sender;
			this.targetPlayer = targetPlayer;
			this.message = message;
		}
	}

	/**
	 * Cancels both tasks and drops pending PMs without telling their senders. It removes the four
	 * channel registrations and clears the instance, so a new listener may be constructed
	 * afterwards.
	 */
	public static void shutdown() {
		if (instance == null) {
			return;
		}
		if (instance.playerListTask != null) {
			instance.playerListTask.cancel();
		}
		if (instance.pmTimeoutTask != null) {
			instance.pmTimeoutTask.cancel();
		}
		instance.pendingPMs.clear();

		Herochat plugin = Herochat.getPlugin();
		if (plugin != null) {
			plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, LEGACY_CHANNEL);
			plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, LEGACY_CHANNEL);
			plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, MODERN_CHANNEL);
			plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, MODERN_CHANNEL);
		}
		instance = null;
	}

	/** Removes pending PMs sent by {@code playerName}. */
	public static void clearPendingForPlayer(String playerName) {
		if (instance == null) {
			return;
		}
		// The colon in the prefix keeps "Bob" from clearing keys of "Bobby". The match is
		// case-sensitive because keys store sender.getName() as given.
		String prefix = playerName + ":";
		instance.pendingPMs.keySet().removeIf(key -> key.startsWith(prefix));
	}

	private void registerPluginChannels(Herochat plugin) {
		plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, LEGACY_CHANNEL, this);
		plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, LEGACY_CHANNEL);
		// The modern channel is registered separately, so a failure there leaves the legacy
		// channel working on its own.
		try {
			plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, MODERN_CHANNEL, this);
			plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, MODERN_CHANNEL);
		} catch (Exception ignored) {
			// Modern channel may not be supported.
		}
	}

	private void pollPlayerLists() {
		// With nobody online and nothing pending, the poll is skipped. sendPluginMessage would
		// find no carrier anyway.
		if (Bukkit.getOnlinePlayers().isEmpty() && pendingPMs.isEmpty()) {
			return;
		}
		if (servers.isEmpty()) {
			return;
		}
		for (String server : servers) {
			ByteArrayDataOutput out = ByteStreams.newDataOutput();
			out.writeUTF("PlayerList");
			out.writeUTF(server);
			// A null carrier makes sendPluginMessage pick the first online player.
			sendPluginMessage(out.toByteArray(), null);
		}
	}

	@Override
	public void onPluginMessageReceived(String pluginChannel, Player player, byte[] bytes) {
		if (!LEGACY_CHANNEL.equalsIgnoreCase(pluginChannel) && !MODERN_CHANNEL.equalsIgnoreCase(pluginChannel)) {
			return;
		}
		// The bytes are cloned and parsed one tick later on the main thread, so every map update
		// and every delivery happens there.
		byte[] copy = bytes.clone();
		Bukkit.getScheduler().runTask(Herochat.getPlugin(), () -> handlePluginMessage(copy));
	}

	private void handlePluginMessage(byte[] bytes) {
		ByteArrayDataInput in = ByteStreams.newDataInput(bytes);
		String subChannel = in.readUTF();

		if ("Forward".equals(subChannel)) {
			// Forward layout: target server, inner channel, a signed short length, then that many
			// payload bytes.
			String forwardTarget = in.readUTF();
			String forwardChannel = in.readUTF();
			byte[] msgBytes = new byte[in.readShort()];
			in.readFully(msgBytes);

			debug("Forward packet for " + forwardTarget + " channel " + forwardChannel
					+ " (" + msgBytes.length + " bytes)");

			// Herochat payloads start with their own type string. Non-empty payloads on other
			// channels are read the same way, and empty ones are dropped.
			if (CHAT_SUBCHANNEL.equalsIgnoreCase(forwardChannel)) {
				receiveMessage(ByteStreams.newDataInput(msgBytes));
			} else if (msgBytes.length > 0) {
				ByteArrayDataInput inner = ByteStreams.newDataInput(msgBytes);
				String innerType = inner.readUTF();
				receiveMessageWithType(innerType, inner);
			}
			return;
		}

		// Matched exactly here, while the Forward branch compares the inner channel ignoring case.
		// Same body layout as Forward, without the target and channel fields.
		if (CHAT_SUBCHANNEL.equals(subChannel)) {
			byte[] msgBytes = new byte[in.readShort()];
			in.readFully(msgBytes);
			debug("Herochat wrapper (" + msgBytes.length + " bytes)");
			receiveMessage(ByteStreams.newDataInput(msgBytes));
			return;
		}

		if ("PlayerList".equals(subChannel)) {
			handlePlayerList(in);
			return;
		}

		// Direct packets carry no length wrapper. The type has already been read, so the body
		// begins with the channel or target name.
		if ("PM".equals(subChannel) || "CHAT".equals(subChannel)) {
			debug("Direct cross-server packet type " + subChannel);
			receiveMessageWithType(subChannel, in);
			return;
		}

		if (!IGNORED_SUBCHANNELS.contains(subChannel)) {
			debug("Ignored plugin message subchannel: " + subChannel);
		}
	}

	private void handlePlayerList(ByteArrayDataInput in) {
		String server = in.readUTF();
		String rawList = in.readUTF();
		// Splits on a comma plus optional whitespace, e.g. "Alice, Bob,Carol" gives Alice, Bob and
		// Carol. An empty list yields no names instead of one empty name.
		String[] playerNames = rawList.isEmpty() ? new String[0] : rawList.split(",\\s*");

		if ("ALL".equalsIgnoreCase(server)) {
			// The ALL reply lists the whole network, so anyone missing from it has left.
			Set<String> listed = new HashSet<>();
			for (String name : playerNames) {
				listed.add(name.toLowerCase());
			}
			// The three indexes are pruned to the listed names, e.g. if Dan is absent from the ALL
			// reply, all of his entries go.
			networkPlayersLower.retainAll(listed);
			networkPlayerExactName.keySet().retainAll(listed);
			networkPlayerBackend.keySet().retainAll(listed);
			for (String name : playerNames) {
				if (!name.isEmpty()) {
					// A null backend leaves networkPlayerBackend untouched, so a backend learned
					// from a per-server reply survives the ALL merge.
					registerNetworkPlayer(name, null);
				}
			}
			debug("PlayerList ALL merged " + playerNames.length + " names (network total "
					+ networkPlayersLower.size() + ")");
			resolvePendingPrivateMessages();
			return;
		}

		// Created on the first reply from a server, and then reused.
		Set<String> playerSet = playersByServer.computeIfAbsent(server, k -> new HashSet<>());
		// A player this backend reported before is forgotten unless listed again below.
		for (String name : playerSet) {
			// The two-argument remove succeeds only while the backend map still names this server.
			// Example: Alice is reported by lobby, then by survival. Lobby's next reply without
			// her removes nothing, because she now maps to survival.
			if (networkPlayerBackend.remove(name.toLowerCase(), server)) {
				networkPlayersLower.remove(name.toLowerCase());
				networkPlayerExactName.remove(name.toLowerCase());
			}
		}
		// Cleared only after the loop above has read the previous names, then rebuilt from this
		// reply.
		playerSet.clear();
		for (String name : playerNames) {
			if (!name.isEmpty()) {
				playerSet.add(name);
				registerNetworkPlayer(name, server);
			}
		}
		debug("PlayerList " + server + ": " + playerSet.size() + " names");
		resolvePendingPrivateMessages();
	}

	private void registerNetworkPlayer(String name, String backend) {
		networkPlayersLower.add(name.toLowerCase());
		// The latest reported spelling wins, e.g. "alice" maps to "Alice" after a reply lists
		// "Alice".
		networkPlayerExactName.put(name.toLowerCase(), name);
		if (backend != null && !backend.isEmpty()) {
			networkPlayerBackend.put(name.toLowerCase(), backend);
		}
	}

	/**
	 * Checks the backend index first, then scans the per-server lists. A null result makes
	 * transmitMessage forward to ALL.
	 */
	private String findBackendForPlayer(String targetName) {
		String backend = networkPlayerBackend.get(targetName.toLowerCase());
		if (backend != null && !backend.isEmpty()) {
			return backend;
		}
		for (Map.Entry<String, Set<String>> entry : playersByServer.entrySet()) {
			for (String name : entry.getValue()) {
				if (name.equalsIgnoreCase(targetName)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	private boolean isOnlineOnNetwork(String targetName) {
		return networkPlayersLower.contains(targetName.toLowerCase());
	}

	private String resolveExactName(String targetName) {
		// Falls back to the name as typed when no reply has listed that player.
		return networkPlayerExactName.getOrDefault(targetName.toLowerCase(), targetName);
	}

	private void resolvePendingPrivateMessages() {
		Iterator<Map.Entry<String, PendingPrivateMessage>> iterator = pendingPMs.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, PendingPrivateMessage> entry = iterator.next();
			PendingPrivateMessage pending = entry.getValue();
			// Entries whose target is now listed are delivered and removed, even when the sender
			// has gone offline and deliverPendingPrivateMessage does nothing.
			if (isOnlineOnNetwork(pending.targetPlayer)) {
				deliverPendingPrivateMessage(pending);
				iterator.remove();
			}
		}
		// An empty map cancels the timeout. Otherwise the timeout restarts, so each PlayerList
		// reply that arrives while PMs still wait pushes the failure notice back another 40 ticks.
		if (pendingPMs.isEmpty()) {
			if (pmTimeoutTask != null) {
				pmTimeoutTask.cancel();
				pmTimeoutTask = null;
			}
		} else {
			schedulePmTimeout();
		}
	}

	private void schedulePmTimeout() {
		if (pmTimeoutTask != null) {
			pmTimeoutTask.cancel();
		}
		// On expiry, every remaining PM fails with one notice to its sender, however recently it
		// was queued.
		pmTimeoutTask = Bukkit.getScheduler().runTaskLater(Herochat.getPlugin(), () -> {
			Iterator<Map.Entry<String, PendingPrivateMessage>> iterator = pendingPMs.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, PendingPrivateMessage> entry = iterator.next();
				PendingPrivateMessage pending = entry.getValue();
				pending.sender.sendMessage("[Herochat] Player '" + pending.targetPlayer
						+ "' is not online on the network.");
				iterator.remove();
			}
			pmTimeoutTask = null;
		}, PM_LOOKUP_TIMEOUT_TICKS);
	}

	private void deliverPendingPrivateMessage(PendingPrivateMessage pending) {
		// A sender who left gets neither a confirmation nor an error.
		if (!pending.sender.isOnline()) {
			return;
		}
		if (sendPrivateMessage(pending.targetPlayer, pending.sender.getName(), pending.message, pending.sender)) {
			String confirmation = "To: " + resolveExactName(pending.targetPlayer) + ": " + pending.message;
			// Colour codes are translated after the message text is appended, so "&" codes typed
			// in the message are coloured too.
			confirmation = ChatColor.translateAlternateColorCodes('&', confirmation);
			pending.sender.sendMessage(confirmation);
		} else {
			pending.sender.sendMessage("[Herochat] Could not send cross-server message (no plugin message carrier).");
			Herochat.getPlugin().getLogger().warning("[Herochat] Failed to forward PM to " + pending.targetPlayer
					+ " from " + pending.sender.getName());
		}
	}

	private boolean sendPluginMessage(byte[] payload, Player carrier) {
		// Bukkit sends plugin messages over a player connection, so when the given carrier is
		// missing or offline, the first online player is used. The method returns false only when
		// nobody is online.
		if (carrier == null || !carrier.isOnline()) {
			carrier = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
		}
		if (carrier == null) {
			debug("sendPluginMessage failed: no online players");
			return false;
		}
		Herochat plugin = Herochat.getPlugin();
		carrier.sendPluginMessage(plugin, LEGACY_CHANNEL, payload);
		try {
			// The same payload also goes out on the modern channel, so a proxy listening on both
			// receives it twice.
			carrier.sendPluginMessage(plugin, MODERN_CHANNEL, payload);
		} catch (Exception ignored) {
			// Modern channel may not be supported.
		}
		return true;
	}

	/**
	 * Wraps {@code data} in a BungeeCord Forward envelope and sends it through a carrier player.
	 *
	 * <pre>
	 * UTF:  "Forward"
	 * UTF:  target ("ALL" or server name)
	 * UTF:  "Herochat"
	 * Short: data.length
	 * Bytes: data
	 * </pre>
	 */
	private boolean transmitMessage(byte[] data, String forwardTarget, Player carrier) {
		// A null or empty target becomes "ALL", which sends the payload to every backend.
		String target = (forwardTarget == null || forwardTarget.isEmpty()) ? "ALL" : forwardTarget;
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		out.writeUTF("Forward");
		out.writeUTF(target);
		out.writeUTF(CHAT_SUBCHANNEL);
		out.writeShort(data.length);
		out.write(data);

		debug("Transmitting Forward -> " + target + " (" + data.length + " bytes)");
		return sendPluginMessage(out.toByteArray(), carrier);
	}

	/** Broadcasts a channel chat line to all backends. */
	public void sendChannelMessage(Channel channel, String message) {
		// Body: type, channel name, text. It matches the CHAT case of receiveMessageWithType,
		// which reads the channel name and then the text.
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		out.writeUTF("CHAT");
		out.writeUTF(channel.getName());
		out.writeUTF(message);
		transmitMessage(out.toByteArray(), "ALL", null);
	}

	/**
	 * Sends a PM to the backend hosting {@code targetPlayer}.
	 *
	 * @param carrier online player used to carry the plugin message through the proxy
	 */
	public boolean sendPrivateMessage(String targetPlayer, String senderName, String message, Player carrier) {
		// The name is normalised first, so the backend lookup and the packet both use the spelling
		// reported by the network.
		String exactTarget = resolveExactName(targetPlayer);
		String backend = findBackendForPlayer(exactTarget);
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		// Body: type, target, sender name, sender's server, text. The receiver reads the target in
		// the channel-name slot, then the other three strings in this order.
		out.writeUTF("PM");
		out.writeUTF(exactTarget);
		out.writeUTF(senderName);
		out.writeUTF(getServerName());
		out.writeUTF(message);

		// When backend is null the PM goes to every backend. Those without the target log it and
		// ignore it.
		boolean sent = transmitMessage(out.toByteArray(), backend, carrier);
		if (sent) {
			debug("Sent PM to " + exactTarget + " via backend " + (backend != null ? backend : "ALL")
					+ " from " + senderName + " on " + getServerName());
		} else {
			debug("Failed to send PM to " + exactTarget + " from " + senderName);
		}
		return sent;
	}

	/**
	 * Refreshes network player lists, then forwards a PM to the target's backend once found.
	 * Always performs cross-server lookup; does not skip when the target appears online locally.
	 */
	public void sendPrivateMessageAsync(Player sender, String targetPlayer, String message) {
		// The local check only writes a debug line. The cross-server lookup continues regardless.
		if (isOnThisBackend(targetPlayer)) {
			Player local = getLocalPlayer(targetPlayer);
			if (local != null && sender.canSee(local)) {
				debug("Target " + targetPlayer + " is on this backend; cross-server PM skipped (use local /msg).");
			}
		}

		String callbackKey = sender.getName() + ":" + targetPlayer.toLowerCase();
		// Queued before any request goes out, so a reply that arrives on a later tick finds the
		// entry.
		pendingPMs.put(callbackKey, new PendingPrivateMessage(sender, targetPlayer, message));

		// The network-wide list and each configured server's list are all requested through the
		// sender. Each reply calls resolvePendingPrivateMessages.
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		out.writeUTF("PlayerList");
		out.writeUTF("ALL");
		sendPluginMessage(out.toByteArray(), sender);
		debug("PlayerList ALL requested for PM to " + targetPlayer);

		for (String server : servers) {
			ByteArrayDataOutput perServer = ByteStreams.newDataOutput();
			perServer.writeUTF("PlayerList");
			perServer.writeUTF(server);
			sendPluginMessage(perServer.toByteArray(), sender);
		}

		// Started here as well, so a PM still fails if no PlayerList reply ever arrives.
		schedulePmTimeout();
	}

	private String getServerName() {
		// This backend's name, sent as the sender's server in outgoing PMs.
		return Herochat.getMessageHandler().getServerName();
	}

	/** Parses an inner Herochat packet from the BungeeCord Forward payload, reading its type prefix first. */
	private void receiveMessage(ByteArrayDataInput in) {
		String messageType = in.readUTF();
		receiveMessageWithType(messageType, in);
	}

	private void receiveMessageWithType(String messageType, ByteArrayDataInput in) {
		// For PM packets this first field is the target player name, not a channel.
		String channelName = in.readUTF();

		switch (messageType) {
			case "CHAT":
				Channel channel = Herochat.getChannelManager().getChannel(channelName);
				// Only channels that exist here and are marked cross-server show the line. The
				// text is read only inside this branch.
				if (channel != null && channel.isCrossServer()) {
					channel.sendRawMessage(in.readUTF());
				}
				break;

			case "PM":
				// Java evaluates arguments left to right, so the three reads give sender, sender
				// server and text in packet order.
				deliverPrivateMessage(channelName, in.readUTF(), in.readUTF(), in.readUTF());
				break;

			default:
				debug("Unknown cross-server message type: " + messageType);
		}
	}

	/** Shows a PM from another backend to the local target and records the sender as its reply partner. */
	private void deliverPrivateMessage(String targetName, String senderName, String senderServer, String msg) {
		Player target = getLocalPlayer(targetName);
		// Formats the conversation template with "From" as the address. The partner is shown as
		// sender@server in grey, and PlaceholderAPI tags are resolved for the target.
		if (target != null && target.isOnline()) {
			String format = Herochat.getChannelManager().getConversationFormat();
			format = format.replace("{convoaddress}", "From");
			format = format.replace("{convoplainpartner}", senderName);
			format = format.replace("{convopartner}", senderName + ChatColor.GRAY + "@" + senderServer);
			format = format.replace("{msg}", msg);
			format = Messaging.formatPAPITags(target, format);
			format = ChatColor.translateAlternateColorCodes('&', format);
			target.sendMessage(format);
			ChatterManager cm = Herochat.getChatterManager();
			Chatter targetChatter = cm.getChatter(target);
			// A name-based UUID from "name@server", so the same sender on the same server always
			// gets the same id. That id finds an existing chatter, or else a RemoteChatter becomes
			// the target's reply source.
			UUID senderUUID = UUID.nameUUIDFromBytes((senderName + "@" + senderServer).getBytes(StandardCharsets.UTF_8));
			Chatter senderChatter = cm.getChatter(senderUUID);
			if (senderChatter == null) {
				senderChatter = new RemoteChatter(senderName, senderUUID);
			}
			targetChatter.setLastPrivateMessageSource(senderChatter);
			debug("Delivered PM to " + target.getName() + " from " + senderName + "@" + senderServer);
		} else {
			debug("PM for " + targetName + " ignored on " + getServerName() + " (not on this backend).");
		}
	}

	private void debug(String message) {
		// Logs only when debug mode is on, so these lines cost little otherwise.
		if (Herochat.isDebugMode()) {
			Herochat.getPlugin().getLogger().info("[Herochat debug] " + message);
		}
	}

	/** Placeholder for remote senders referenced in PM reply chains on other backends. */
	public static class RemoteChatter implements Chatter {
		/**
		 * Only the name and the UUID carry data. The remaining methods return fixed values or do
		 * nothing, so a remote sender can be stored as a reply source without a Player.
		 */
		private final String name;
		private final UUID uuid;

		public RemoteChatter(String name, UUID uuid) {
			this.name = name;
			this.uuid = uuid;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public UUID getUniqueId() {
			return uuid;
		}

		@Override
		public Player getPlayer() {
			// No local Player exists, so callers must accept null here.
			return null;
		}

		@Override
		public boolean addChannel(Channel channel, boolean announce, boolean flagUpdate) {
			return false;
		}

		@Override
		public void attachStorage(ChatterStorage storage) {
		}

		@Override
		public Result canBan(Channel channel) {
			// Every permission check denies, so a remote sender can never ban, join, speak or
			// change any setting on this backend.
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canColorMessages(Channel channel, ChatColor color) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canEmote(Channel channel) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canFocus(Channel channel) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canJoin(Channel channel, String password) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canKick(Channel channel) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canLeave(Channel channel) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canModify(String setting, Channel channel) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canMute(Channel channel) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canRemove(Channel channel) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canSpeak(Channel channel) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canViewInfo(Channel channel) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Result canIgnore(Chatter other) {
			return Result.NO_PERMISSION;
		}

		@Override
		public Channel getActiveChannel() {
			// No active or last channel is kept, for the same reason the channel set is always
			// empty.
			return null;
		}

		@Override
		public String getAFKMessage() {
			return "";
		}

		@Override
		public Set<Channel> getChannels() {
			return Collections.emptySet();
		}

		@Override
		public Set<UUID> getIgnores() {
			return Collections.emptySet();
		}

		@Override
		public Channel getLastActiveChannel() {
			return null;
		}

		@Override
		public Channel getLastFocusableChannel() {
			return null;
		}

		@Override
		public Chatter getLastPrivateMessageSource() {
			// Reply chains stop here, since the matching setter below stores nothing.
			return null;
		}

		@Override
		public ChatterStorage getStorage() {
			return null;
		}

		@Override
		public boolean hasChannel(Channel channel) {
			return false;
		}

		@Override
		public boolean isAFK() {
			return false;
		}

		@Override
		public boolean isIgnoring(Chatter other) {
			return false;
		}

		@Override
		public boolean isIgnoring(UUID id) {
			return false;
		}

		@Override
		public boolean isInRange(Chatter other, int distance) {
			return false;
		}

		@Override
		public boolean isMuted() {
			return false;
		}

		@Override
		public boolean removeChannel(Channel channel, boolean announce, boolean flagUpdate) {
			return false;
		}

		@Override
		public void setActiveChannel(Channel channel, boolean announce, boolean flagUpdate) {
		}

		@Override
		public void setAFK(boolean afk) {
		}

		@Override
		public void setAFKMessage(String message) {
		}

		@Override
		public void setIgnore(UUID id, boolean ignore, boolean flagUpdate) {
		}

		@Override
		public void setLastPrivateMessageSource(Chatter chatter) {
		}

		@Override
		public void setMuted(boolean muted, boolean flagUpdate) {
		}

		@Override
		public void setIgnoringPms(boolean ignoring, boolean flagUpdate) {
		}

		@Override
		public void setMentionSoundsEnabled(boolean enabled, boolean flagUpdate) {
		}

		@Override
		public boolean shouldAutoJoin(Channel channel) {
			return false;
		}

		@Override
		public boolean shouldForceJoin(Channel channel) {
			return false;
		}

		@Override
		public boolean shouldForceLeave(Channel channel) {
			return false;
		}

		@Override
		public void refocus() {
		}

		@Override
		public boolean isIgnoringPms() {
			return false;
		}

		@Override
		public boolean isMentionSoundsEnabled() {
			// Reports mention sounds as enabled, unlike the other flags, which all report false.
			return true;
		}

		@Override
		public void disconnect() {
		}
	}
}
