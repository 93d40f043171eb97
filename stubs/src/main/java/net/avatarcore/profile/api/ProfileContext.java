// Stand-in for the AvatarCore-ProfileCore API: an account's active profile and its generation.
package net.avatarcore.profile.api;

import java.util.UUID;

public record ProfileContext(UUID accountId, UUID profileId, UUID generation) {
}
