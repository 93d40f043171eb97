/*
 * Connects mention resolution to the server. It owns the identity directory and per-viewer
 * visibility caches filled by cacheVisibility, and hands parsing and suggestions to
 * MentionResolver using only the identities visible to that player. resolve warns the sender about
 * ambiguous handles and keeps the sender out of the notified set. notifyIfMentioned plays the
 * configured sound for recipients who enabled mention sounds. removeViewer drops a player's cache
 * entries.
 */
package com.dalleren.herochat;

import com.caltevik.herochat.network.NetworkIdentity;
import com.caltevik.herochat.network.NetworkIdentityDirectory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

public final class MentionService {
  private final NetworkIdentityDirectory directory = new NetworkIdentityDirectory();
  private final MentionResolver resolver = new MentionResolver();
  /**
   * Viewer UUID to whether they may see vanished identities. A missing entry means false.
   */
  private final ConcurrentHashMap<UUID, Boolean> maySeeVanished = new ConcurrentHashMap<>();
  /**
   * Viewer UUID to the accounts hidden from them. A missing entry means none.
   */
  private final ConcurrentHashMap<UUID, Set<UUID>> hiddenAccounts = new ConcurrentHashMap<>();

  public NetworkIdentityDirectory directory() {
    return directory;
  }

  public MentionResolution resolve(Player sender, String message) {
    ConfigManager config = Herochat.getConfigManager();
    if (!config.isMentionsEnabled()) {
      // With mentions disabled, the text is returned unchanged with no notifications.
      return new MentionResolution(message, Set.of(), Set.of());
    }
    Collection<NetworkIdentity> visible = visibleTo(sender);
    MentionResolution result =
        resolver.resolve(
            message, visible, config.getMaximumMentionNotifications(), this::render);
    for (String ambiguous : result.ambiguousHandles()) {
      // Warnings come from the first pass only. The second pass finds the same ambiguity but does
      // not resend it.
      sender.sendMessage(
          "§eMention @"
              + ambiguous
              + " is ambiguous. Use the account-suffixed autocomplete entry.");
    }
    if (!result.mentionedAccounts().contains(sender.getUniqueId())) return result;
    // The sender's own account took a slot of the cap, so one more is allowed for the others.
    result =
        resolver.resolve(
            message, visible, config.getMaximumMentionNotifications() + 1, this::render);
    // With cap 3 and "@me @a @b @c", the first pass records me, a and b. The second pass, with cap
    // 4, adds c, and removing me leaves a, b and c.
    Set<UUID> notified = new HashSet<>(result.mentionedAccounts());
    notified.remove(sender.getUniqueId());
    return new MentionResolution(result.message(), notified, result.ambiguousHandles());
  }

  public List<String> suggestions(Player viewer, String partial) {
    if (!Herochat.getConfigManager().isMentionsEnabled()
        || !Herochat.getConfigManager().isMentionAutocomplete()) {
      return List.of();
    }
    return resolver.suggestions(partial, visibleTo(viewer));
  }

  public int visibleIdentityCount(Player viewer) {
    return visibleTo(viewer).size();
  }

  public String ownHandle(Player player) {
    NetworkIdentity identity = directory.get(player.getUniqueId());
    // Returns "" when the player has no identity in the directory.
    return identity == null ? "" : "@" + identity.mentionBase();
  }

  public void notifyIfMentioned(Player recipient, Set<UUID> mentioned) {
    if (!mentioned.contains(recipient.getUniqueId())) return;
    Chatter chatter = Herochat.getChatterManager().getChatter(recipient);
    // A recipient without a chatter gets no sound.
    if (chatter == null || !chatter.isMentionSoundsEnabled()) return;
    ConfigManager config = Herochat.getConfigManager();
    recipient.playSound(
        recipient.getLocation(),
        config.getMentionSound(),
        config.getMentionSoundVolume(),
        config.getMentionSoundPitch());
  }

  private String render(NetworkIdentity identity) {
    String template = Herochat.getConfigManager().getMentionHighlightFormat();
    Component highlighted =
        MiniMessage.miniMessage()
            .deserialize(
                template,
                Placeholder.unparsed("profile", identity.displayName()),
                Placeholder.unparsed("account", identity.accountName()));
    // Placeholder.unparsed inserts names as plain text, so tags inside names are not applied. The
    // trailing "§r" stops the highlight style from running into the text after the mention.
    return LegacyComponentSerializer.legacySection().serialize(highlighted) + "§r";
  }

  private Collection<NetworkIdentity> visibleTo(Player viewer) {
    boolean maySee = maySeeVanished.getOrDefault(viewer.getUniqueId(), false);
    Set<UUID> hidden = hiddenAccounts.getOrDefault(viewer.getUniqueId(), Set.of());
    // The directory applies the vanish rule, and then the viewer's own hidden accounts are
    // filtered out.
    return directory.visible(maySee).stream()
        .filter(identity -> !hidden.contains(identity.accountUuid()))
        .toList();
  }

  void cacheVisibility(Player viewer, boolean maySee, Set<UUID> hidden) {
    maySeeVanished.put(viewer.getUniqueId(), maySee);
    // Stored as an immutable copy, so later changes to the caller's set have no effect.
    hiddenAccounts.put(viewer.getUniqueId(), Set.copyOf(hidden));
  }

  void removeViewer(UUID accountId) {
    maySeeVanished.remove(accountId);
    hiddenAccounts.remove(accountId);
  }
}
