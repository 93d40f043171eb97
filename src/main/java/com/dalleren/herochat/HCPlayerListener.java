/*
 * Bukkit listener that sends chat through the plugin's message handler and keeps per-player state
 * in step over join, quit and world change. Chat is cancelled at once and handled later on the
 * main thread. Join hides the join message, registers the player's identity, reminds players who
 * ignore PMs, and may schedule an account-linking reminder. Quit may hide the quit message, then
 * clears bridge requests, the chatter, and the mention visibility cache for that player.
 */
package com.dalleren.herochat;

import com.dalleren.herochat.identity.IdentityLifecycle;
import com.dalleren.herochat.util.Messaging;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class HCPlayerListener implements Listener {

  private final Herochat plugin;
  private final IdentityLifecycle identityLifecycle;

  public HCPlayerListener(Herochat plugin, IdentityLifecycle identityLifecycle) {
    this.plugin = plugin;
    this.identityLifecycle = identityLifecycle;
  }

  /**
   * MONITOR with ignoreCancelled runs after the other listeners and skips chat they already
   * cancelled.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onPlayerChat(AsyncChatEvent event) {
    final Player player = event.getPlayer();
    // Handling is moved onto the main thread because AsyncChatEvent fires off it.
    Bukkit.getScheduler()
        .runTask(
            plugin,
            () -> Herochat.getMessageHandler().handle(player, event.message(), "%1$s: %2$s"));
    // Cancelling stops the server's own broadcast, so only the scheduled handler delivers the
    // message.
    event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerJoin(PlayerJoinEvent event) {
    // The join message is always removed.
    event.joinMessage(null);
    identityLifecycle.playerJoined(event.getPlayer());
    Chatter chatter = Herochat.getChatterManager().getChatter(event.getPlayer());
    // getChatter may return null, so the PM notice is only sent when a chatter exists.
    if (chatter != null && chatter.isIgnoringPms()) {
      try {
        Messaging.send(event.getPlayer(), Herochat.getMessage("ignore_allPm"));
      } catch (MessageNotFoundException e) {
        Herochat.severe(e.getMessage());
      }
    }

    if (Herochat.getConfigManager().isAccountLinkingReminderEnabled()) {
      Player player = event.getPlayer();
      UUID uuid = player.getUniqueId();
      // The delay is clamped to at least 20 ticks. A configured 0 or 5 becomes 20.
      int delay = Herochat.getConfigManager().getAccountLinkingReminderDelayTicks();
      Bukkit.getScheduler()
          .runTaskLater(
              plugin,
              () -> {
                // Rechecked when the task runs, because the player may have left or linked their
                // account during the delay. The UUID is captured up front.
                if (player.isOnline() && !Herochat.getAccountLinkManager().isLinked(uuid)) {
                  String reminder = Herochat.getConfigManager().getAccountLinkingReminderFormat();
                  player.sendMessage(MiniMessage.miniMessage().deserialize(reminder));
                }
              },
              Math.max(20L, delay));
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerQuit(PlayerQuitEvent event) {
    // playerQuit reports whether the player left before selecting an identity. Either that or
    // local presence suppression hides the quit message.
    boolean leftBeforeSelecting = identityLifecycle.playerQuit(event.getPlayer());
    if (leftBeforeSelecting || suppressLocalPresenceMessages()) {
      event.quitMessage(null);
    }
    // Cleanup of pending bridge requests is keyed by name, while the mention cache is keyed by
    // UUID.
    NetworkBridgeManager.clearPendingForPlayer(event.getPlayer().getName());
    Herochat.getChatterManager().removeChatter(event.getPlayer());
    Herochat.getMentionService().removeViewer(event.getPlayer().getUniqueId());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerChangeWorld(PlayerChangedWorldEvent event) {
    Chatter chatter = Herochat.getChatterManager().getChatter(event.getPlayer());
    if (chatter != null) {
      // Chatter may be null, for example if none was created, so refocus only runs when one
      // exists.
      chatter.refocus();
    }
  }

  private boolean suppressLocalPresenceMessages() {
    ConfigManager config = Herochat.getConfigManager();
    // Suppression needs both the Velocity transport and the flag. With the legacy transport, quit
    // messages stay unless the player left before selecting.
    return config.isVelocityTransport() && config.isSuppressLocalPresenceMessages();
  }
}
