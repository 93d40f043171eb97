/*
 * Offers @mention tab completions while typing chat, through both Paper's async tab-complete event
 * and Bukkit's chat tab-complete event. Both handlers pass the last token to complete, which only
 * answers when the token starts with "@" and otherwise leaves the default completions alone.
 */
package com.dalleren.herochat;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatTabCompleteEvent;

public final class MentionAutocompleteListener implements Listener {
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onTabComplete(AsyncTabCompleteEvent event) {
    // Commands and non-player senders are left to normal completion.
    if (event.isCommand() || !(event.getSender() instanceof Player player)) return;
    String buffer = event.getBuffer();
    // The token is the text after the last space or tab. With no separator the index is -1, so the
    // whole buffer is used.
    int separator = Math.max(buffer.lastIndexOf(' '), buffer.lastIndexOf('\t'));
    String token = buffer.substring(separator + 1);
    List<String> suggestions = complete(player, token);
    if (suggestions.isEmpty()) return;
    event.setCompletions(suggestions);
    // Marked handled only when there are suggestions, so an empty result leaves Paper's own
    // completion in place.
    event.setHandled(true);
  }

  /** Replaces chat tab completions with mention suggestions when the last token is a mention. */
  @EventHandler(priority = EventPriority.HIGH)
  public void onChatTabComplete(PlayerChatTabCompleteEvent event) {
    List<String> suggestions = complete(event.getPlayer(), event.getLastToken());
    if (suggestions.isEmpty()) return;
    event.getTabCompletions().clear();
    event.getTabCompletions().addAll(suggestions);
  }

  private List<String> complete(Player player, String token) {
    if (token == null || !token.startsWith("@")) return List.of();
    return Herochat.getMentionService().suggestions(player, token);
  }
}
