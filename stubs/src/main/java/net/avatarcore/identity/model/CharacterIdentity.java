// Stand-in for the AvatarCore-Identity API: a snapshot of a profile's character.
package net.avatarcore.identity.model;

import java.util.UUID;

public record CharacterIdentity(UUID profileId, String displayName, boolean setupComplete) {
    public String displayNameOrFallback(String fallback) {
        return displayName == null || displayName.isBlank() ? fallback : displayName;
    }
}
