/*
 * Turns a player into a PlayerIdentity according to the scope. In ACCOUNT scope the Minecraft UUID
 * serves as both account and profile; otherwise the injected resolver decides and its result is
 * registered. Two lookups back accountUuidFor: a profile-to-account map and a set of account UUIDs
 * that map to themselves.
 */
package com.dalleren.herochat.identity;

import com.caltevik.herochat.network.NetworkIdentityScope;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.entity.Player;

/** Resolves player identities for the configured scope. */
public final class IdentityService {

    private final Function<Player, Optional<PlayerIdentity>> resolver;
    private final Function<Player, Optional<String>> displayNameResolver;
    private final NetworkIdentityScope scope;
    private final boolean profileCoreEnabled;
    /**
     * Entries leave through unregisterProfile, while knownAccounts is only ever added to here.
     */
    private final Map<UUID, UUID> accountByProfile = new ConcurrentHashMap<>();
    private final Set<UUID> knownAccounts = ConcurrentHashMap.newKeySet();

    public IdentityService(NetworkIdentityScope scope, Function<Player, Optional<PlayerIdentity>> resolver,
            boolean profileCoreEnabled) {
        // Defaults the display name to the Minecraft name.
        this(scope, resolver, player -> Optional.of(player.getName()), profileCoreEnabled);
    }

    public IdentityService(NetworkIdentityScope scope, Function<Player, Optional<PlayerIdentity>> resolver,
            Function<Player, Optional<String>> displayNameResolver, boolean profileCoreEnabled) {
        this.scope = scope;
        this.resolver = resolver;
        this.displayNameResolver = displayNameResolver;
        this.profileCoreEnabled = profileCoreEnabled;
    }

    public Optional<PlayerIdentity> resolve(Player player) {
        // Only the account set is filled here, so accountByProfile stays empty in ACCOUNT scope
        // unless register is called directly.
        if (scope == NetworkIdentityScope.ACCOUNT) {
            registerKnownAccount(player.getUniqueId());
            return Optional.of(PlayerIdentity.minecraft(player.getUniqueId()));
        }
        // Empty when the resolver finds no active identity, and nothing is registered then.
        return resolver.apply(player).map(identity -> register(identity.accountUuid(), identity.profileUuid()));
    }

    public Optional<UUID> accountUuidFor(UUID profileUuid) {
        // E.g. after register(A, P), accountUuidFor(A) and accountUuidFor(P) both give A, and an
        // unknown UUID gives empty.
        if (knownAccounts.contains(profileUuid)) return Optional.of(profileUuid);
        return Optional.ofNullable(accountByProfile.get(profileUuid));
    }

    /** Player-facing name for the currently active identity, if not blank. */
    public Optional<String> displayName(Player player) {
        return displayNameResolver.apply(player).filter(name -> !name.isBlank());
    }

    /**
     * A later call for the same profile replaces its account.
     */
    public PlayerIdentity register(UUID accountUuid, UUID profileUuid) {
        accountByProfile.put(profileUuid, accountUuid);
        knownAccounts.add(accountUuid);
        return new PlayerIdentity(accountUuid, profileUuid);
    }

    public void registerKnownAccount(UUID accountUuid) {
        knownAccounts.add(accountUuid);
    }

    /** Removes the account lookup for a profile. */
    public void unregisterProfile(UUID profileUuid) {
        accountByProfile.remove(profileUuid);
    }

    public boolean isProfileCoreEnabled() {
        return profileCoreEnabled;
    }

    public NetworkIdentityScope scope() {
        return scope;
    }
}
