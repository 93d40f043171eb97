/*
 * Builds the profile-scope wiring and throws IllegalStateException unless both the ProfileService
 * and the presentation IdentityService are registered. The resulting IdentityService reads
 * identities from the active profile context. It also registers a chatter readiness service that
 * delegates to the chatter manager. It returns the IdentityService with a
 * ProfileCoreIdentityListener that shares the same services.
 */
package com.dalleren.herochat.identity;

import com.dalleren.herochat.Herochat;
import com.caltevik.herochat.network.NetworkIdentityScope;

import net.avatarcore.identity.model.CharacterIdentity;
import net.avatarcore.profile.api.ProfileChatterReadinessService;
import net.avatarcore.profile.api.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;

/**
 * Keeps optional AvatarCore profile-core classes out of Herochat's ordinary account execution path.
 */
public final class ProfileCoreBootstrap {

    private ProfileCoreBootstrap() {
    }

    public static Result create(Herochat plugin) {
        ProfileService profiles = Bukkit.getServicesManager().load(ProfileService.class);
        if (profiles == null) {
            throw new IllegalStateException("identity.scope=profile requires the AvatarCore-ProfileCore service");
        }
        net.avatarcore.identity.api.IdentityService presentation = Bukkit.getServicesManager()
                .load(net.avatarcore.identity.api.IdentityService.class);
        if (presentation == null) {
            throw new IllegalStateException("identity.scope=profile requires the AvatarCore-Identity service");
        }
        // A display name exists only for a completed character whose profile matches the active
        // context; e.g. a character for profile Q while P is active, or an unfinished setup, gives
        // empty, otherwise the character name, or the player name as fallback.
        IdentityService identities = new IdentityService(
                NetworkIdentityScope.PROFILE,
                player -> profiles.activeContext(player)
                        .map(context -> new PlayerIdentity(context.accountId(), context.profileId())),
                player -> presentation.getActiveIdentity(player)
                        .filter(character -> profiles.activeContext(player)
                                .map(context -> context.profileId().equals(character.profileId()))
                                .orElse(false))
                        .filter(CharacterIdentity::setupComplete)
                        .map(character -> character.displayNameOrFallback(player.getName())),
                true
        );
        // Readiness queries are answered by the chatter manager for the context's account and
        // profile.
        Bukkit.getServicesManager().register(
                ProfileChatterReadinessService.class,
                context -> Herochat.getChatterManager().readiness(context.accountId(), context.profileId()),
                plugin,
                ServicePriority.Normal
        );
        return new Result(identities, new ProfileCoreIdentityListener(identities, profiles, presentation));
    }

    public record Result(IdentityService identities, ProfileCoreIdentityListener lifecycle) {
    }
}
