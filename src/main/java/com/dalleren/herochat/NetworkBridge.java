package com.dalleren.herochat;

import com.caltevik.herochat.network.BridgeEventType;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Implementations may use only some arguments; the legacy transport forwards just the formatted
 * message.
 */
interface NetworkBridge {
  /** Sends a routed channel message to other backend instances. */
  void sendChannelMessage(
      Channel channel,
      Player sender,
      String message,
      String formattedMessage,
      String rankPrefix,
      String rankDisplayName,
      String playerDisplayName,
      Set<UUID> mentionedAccounts);

  /** Sends a private message when the target may not be on this backend. */
  void sendPrivateMessageAsync(Player sender, String targetName, String message);

  /** Clears pending requests involving a disconnected player. */
  void clearPendingForPlayer(String playerName);

  /** Sends a player event over the network; does nothing by default. */
  default void sendPlayerEvent(
      BridgeEventType type,
      Player player,
      Map<String, String> attributes) {}

  /** Releases transport resources. */
  void shutdown();
}
