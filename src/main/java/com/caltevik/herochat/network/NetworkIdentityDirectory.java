/*
 * Keeps the latest identity for each account UUID in a concurrent map that callers can read while
 * others write. upsert replaces any earlier entry, and remove can be made conditional on a
 * generation so that only the matching entry is dropped.
 */
package com.caltevik.herochat.network;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Thread-safe directory of network identities keyed by account UUID. */
public final class NetworkIdentityDirectory {
    private final ConcurrentHashMap<UUID, NetworkIdentity> identities = new ConcurrentHashMap<>();

    public void upsert(NetworkIdentity identity) {
        identities.put(identity.accountUuid(), identity);
    }

    /**
     * A null generation removes unconditionally; otherwise the compare and remove happen
     * atomically inside computeIfPresent, where returning null drops the entry. With generation A
     * stored, remove(uuid, B) keeps it and returns false.
     */
    public boolean remove(UUID accountUuid, UUID generation) {
        if (generation == null) {
            return identities.remove(accountUuid) != null;
        }
        var removed = new AtomicBoolean();
        identities.computeIfPresent(
                accountUuid,
                (ignored, current) -> {
                    if (generation.equals(current.generation())) {
                        removed.set(true);
                        return null;
                    }
                    return current;
                });
        return removed.get();
    }

    public NetworkIdentity get(UUID accountUuid) {
        return identities.get(accountUuid);
    }

    public List<NetworkIdentity> snapshot() {
        // Returns an immutable copy, so later upserts or removals do not change a list already
        // handed out.
        return List.copyOf(identities.values());
    }

    public Collection<NetworkIdentity> visible(boolean maySeeVanished) {
        // Builds a new list each call and leaves the per-identity visibility rule to isVisibleTo.
        return identities.values().stream()
                .filter(identity -> identity.isVisibleTo(maySeeVanished))
                .toList();
    }

    public void clear() {
        identities.clear();
    }
}
