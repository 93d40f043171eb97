/*
 * Holds the single active network bridge in a static field and forwards cross-server calls to it.
 * Every call does nothing while no bridge is set. initialize shuts down any earlier bridge, then
 * sets none when Bungee is off, the Velocity listener when that transport is selected, or
 * otherwise an adapter over a legacy CrossServerListener, or none if legacy is disabled. Local
 * player lookups scan online players by name.
 */
package com.dalleren.herochat;

import com.caltevik.herochat.network.BridgeEventType;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class NetworkBridgeManager {
  /**
   * Null means no transport, and every forwarding method then returns without doing anything.
   */
  private static NetworkBridge bridge;

  private NetworkBridgeManager() {}

  /** Starts only the selected network transport. */
  public static void initialize(ConfigManager config) {
    // Shutting down first means a second initialize call never leaves the previous transport
    // running.
    shutdown();
    if (!Herochat.getPlugin().isBungeeEnabled()) return;

    if (config.isVelocityTransport()) {
      bridge = new VelocityCrossServerListener(config.getNetworkBridgeId());
      Herochat.getPlugin().getLogger().info("Velocity Herochat network bridge is active.");
      return;
    }
    if (!config.isLegacyNetworkEnabled()) {
      Herochat.getPlugin()
          .getLogger()
          .warning("Cross-server chat is enabled but the selected legacy transport is disabled.");
      // The bridge stays null here, so all forwarding becomes a no-op.
      return;
    }

    final CrossServerListener legacy = new CrossServerListener(config.getCrossServerServers());
    Herochat.getPlugin()
        .getLogger()
        .info("Using legacy Bungee-compatible Herochat network transport.");
    bridge =
        new NetworkBridge() {
          @Override
          public void sendChannelMessage(
              Channel channel,
              Player sender,
              String message,
              String formattedMessage,
              String rankPrefix,
              String rankDisplayName,
              String playerDisplayName,
              Set<UUID> mentionedAccounts) {
            // The legacy transport receives only the channel and the formatted text. The raw
            // message, rank fields and mentioned accounts are dropped.
            legacy.sendChannelMessage(channel, formattedMessage);
          }

          @Override
          public void sendPrivateMessageAsync(Player sender, String targetName, String message) {
            legacy.sendPrivateMessageAsync(sender, targetName, message);
          }

          @Override
          public void clearPendingForPlayer(String playerName) {
            // Pending-request cleanup and shutdown go to static CrossServerListener methods, not
            // to the captured instance.
            CrossServerListener.clearPendingForPlayer(playerName);
          }

          @Override
          public void shutdown() {
            CrossServerListener.shutdown();
          }
        };
  }

  public static boolean isOnThisBackend(String playerName) {
    return getLocalPlayer(playerName) != null;
  }

  public static boolean isActive() {
    return bridge != null;
  }

  public static Player getLocalPlayer(String playerName) {
    // Returns null for a null or empty name.
    if (playerName == null || playerName.isEmpty()) return null;
    for (Player player : Bukkit.getOnlinePlayers()) {
      // Case-insensitive, and returns the first match. The scan is linear in the number of online
      // players.
      if (player.getName().equalsIgnoreCase(playerName)) return player;
    }
    return null;
  }

  public static void sendChannelMessage(
      Channel channel,
      Player sender,
      String message,
      String formattedMessage,
      String rankPrefix,
      String rankDisplayName,
      String playerDisplayName,
      Set<UUID> mentionedAccounts) {
    if (bridge != null) {
      bridge.sendChannelMessage(
          channel,
          sender,
          message,
          formattedMessage,
          rankPrefix,
          rankDisplayName,
          playerDisplayName,
          mentionedAccounts);
    }
  }

  public static void sendPrivateMessageAsync(Player sender, String targetName, String message) {
    if (bridge != null) bridge.sendPrivateMessageAsync(sender, targetName, message);
  }

  public static void clearPendingForPlayer(String playerName) {
    if (bridge != null) bridge.clearPendingForPlayer(playerName);
  }

  public static void sendPlayerEvent(
      BridgeEventType type,
      Player player,
      Map<String, String> attributes) {
    // The legacy adapter does not override sendPlayerEvent, so there it uses the interface
    // default, which does nothing.
    if (bridge != null) bridge.sendPlayerEvent(type, player, attributes);
  }

  public static void shutdown() {
    if (bridge != null) bridge.shutdown();
    bridge = null;
    // Legacy static state is shut down whichever bridge was active, or none, so it runs twice for
    // the legacy adapter.
    CrossServerListener.shutdown();
  }
}
