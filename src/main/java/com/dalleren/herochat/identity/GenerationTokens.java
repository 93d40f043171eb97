/*
 * Counts activations per profile: next returns 1, then 2, and isCurrent is true only for the
 * latest value, with unseen profiles at 0.
 */
package com.dalleren.herochat.identity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Current-only activation generation tokens. */
public final class GenerationTokens {

    private final Map<UUID, Long> current = new HashMap<>();

    public long next(UUID profileUuid) {
        return current.merge(profileUuid, 1L, Long::sum);
    }

    public boolean isCurrent(UUID profileUuid, long generation) {
        return current.getOrDefault(profileUuid, 0L) == generation;
    }
}
