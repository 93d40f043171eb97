/*
 * In profile scope a join only creates the chatter and marks the player for a join announcement.
 * The chat identity is chosen when a profile activates, or from the current active context once
 * storage is ready. prepareActive requires a matching, completed presentation snapshot, registers
 * the identity and loads the chatter. It then announces the join for the first selection or sends
 * a presence update for a later switch, followed by a profile update when the velocity transport
 * and bridge are active. Unloading reverses this: presence removal, chatter unload, then dropping
 * the profile mapping.
 */
package com.dalleren.herochat.identity;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.ChatHoverData;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.LuckPermsRankResolver;
import com.dalleren.herochat.NetworkBridgeManager;
import com.caltevik.herochat.network.BridgeEventType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.avatarcore.identity.model.CharacterIdentity;
import net.avatarcore.profile.api.ProfileService;
import net.avatarcore.profile.api.event.ProfileActivatedEvent;
import net.avatarcore.profile.api.event.ProfileUnloadedEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Bridges ProfileCore activation and unload events into Herochat chat state. */
public final class ProfileCoreIdentityListener implements Listener, IdentityLifecycle {

    private final IdentityService identities;
    private final ProfileService profiles;
    private final net.avatarcore.identity.api.IdentityService presentation;
    /**
     * Players who joined but are not yet announced; filled by playerJoined and cleared by the
     * first successful selection or by playerQuit.
     */
    private final Set<UUID> pendingJoinAnnouncements = ConcurrentHashMap.newKeySet();

    public ProfileCoreIdentityListener(IdentityService identities, ProfileService profiles,
            net.avatarcore.identity.api.IdentityService presentation) {
        this.identities = identities;
        this.profiles = profiles;
        this.presentation = presentation;
    }

    @Override
    public void playerJoined(Player player) {
        pendingJoinAnnouncements.add(player.getUniqueId());
        Herochat.getChatterManager().addChatter(player);
    }

    @Override
    public boolean playerQuit(Player player) {
        // True when the player leaves before any selection announced the join.
        return pendingJoinAnnouncements.remove(player.getUniqueId());
    }

    /**
     * MONITOR runs after handlers of every other priority for the same event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onActivated(ProfileActivatedEvent event) {
        prepareActive(
                event.player(),
                event.context().accountId(),
                event.context().profileId(),
                event.context().generation()
        );
    }

    /**
     * Replaces the default so that storage readiness does not mark a new pending join; with no
     * active context nothing happens.
     */
    @Override
    public void storageReady(Player player) {
        profiles.activeContext(player).ifPresent(context -> prepareActive(
                player,
                context.accountId(),
                context.profileId(),
                context.generation()
        ));
    }

    private void prepareActive(Player player, UUID accountId, UUID profileId, UUID generation) {
        // The active presentation identity must belong to this profile and have finished setup;
        // otherwise the activation is refused before anything is registered.
        boolean presentationReady = presentation.getActiveIdentity(player)
                .filter(character -> profileId.equals(character.profileId()))
                .filter(CharacterIdentity::setupComplete)
                .isPresent();
        if (!presentationReady) {
            Herochat.warning("Refused Herochat profile activation for " + player.getName()
                    + ": AvatarCore-Identity has no matching active snapshot");
            return;
        }
        PlayerIdentity identity = identities.register(accountId, profileId);
        Herochat.getChatterManager().onProfileSelected(player, identity).whenComplete((chatter, failure) -> {
            // On failure the player stays pending, so a later activation can still announce the
            // join.
            if (failure != null) {
                Herochat.warning("Could not prepare chat for " + player.getName() + ": " + failure.getMessage());
                player.sendMessage(ChatColor.RED + "Chat is temporarily unavailable. Please reconnect.");
                return;
            }
            if (!player.isOnline()) return;
            // After the asynchronous load the display name is resolved afresh; if it is now
            // missing, nothing is announced or sent.
            String profileName = identities.displayName(player).orElse(null);
            if (profileName == null) {
                Herochat.warning("Refused Herochat presence for " + player.getName()
                        + ": AvatarCore-Identity snapshot is no longer active");
                return;
            }
            // A pending announcement marks the first selection since join; later selections are
            // in-session profile switches and only update presence.
            if (!pendingJoinAnnouncements.remove(player.getUniqueId())) {
                // This branch sends without checking isVelocityTransport or isActive, and carries
                // the activation generation.
                NetworkBridgeManager.sendPlayerEvent(BridgeEventType.PRESENCE_UPDATE, player, Map.of(
                        "presenceOperation", "UPSERT",
                        "identityGeneration", generation.toString()
                ));
            } else if (Herochat.getConfigManager().isVelocityTransport() && NetworkBridgeManager.isActive()) {
                // The player field carries the profile display name rather than the Minecraft
                // name.
                NetworkBridgeManager.sendPlayerEvent(BridgeEventType.PLAYER_JOIN, player, Map.of(
                        "player", profileName,
                        "presenceOperation", "UPSERT",
                        "identityGeneration", generation.toString()
                ));
            } else {
                Bukkit.broadcastMessage(ChatColor.YELLOW + profileName + " joined the game.");
            }

            // The profile update follows every successful selection, first or later, but only with
            // the velocity transport and an active bridge.
            if (Herochat.getConfigManager().isVelocityTransport() && NetworkBridgeManager.isActive()) {
                Channel defaultChan = Herochat.getChannelManager().getDefaultChannel();
                // Without a default channel there is no hover data, and nation and element fall
                // back to None.
                ChatHoverData hover = defaultChan != null ? ChatHoverData.local(player, defaultChan) : null;
                Map<String, String> profilePayload = new HashMap<>();
                // Names and group are sent under both camelCase and snake_case keys.
                profilePayload.put("characterName", profileName);
                profilePayload.put("character_name", profileName);
                profilePayload.put("playerName", player.getName());
                profilePayload.put("player_name", player.getName());
                profilePayload.put("nation", hover != null ? hover.nation() : "None");
                profilePayload.put("element", hover != null ? hover.element() : "None");
                String primaryGroup = LuckPermsRankResolver.primaryGroup(player);
                profilePayload.put("primaryGroup", primaryGroup);
                profilePayload.put("primary_group", primaryGroup);
                profilePayload.put("requestLinkState", "true");
                NetworkBridgeManager.sendPlayerEvent(BridgeEventType.ACCOUNT_PROFILE_UPDATE, player, profilePayload);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUnloaded(ProfileUnloadedEvent event) {
        // The REMOVE carries the unloaded context's generation.
        NetworkBridgeManager.sendPlayerEvent(BridgeEventType.PRESENCE_UPDATE, event.player(), Map.of(
                "presenceOperation", "REMOVE",
                "identityGeneration", event.context().generation().toString()
        ));
        Herochat.getChatterManager().onProfileUnloaded(event.player(), event.context().profileId());
        // Afterwards accountUuidFor(profileId) no longer finds the account through the profile
        // map.
        identities.unregisterProfile(event.context().profileId());
    }
}
