// Stand-in for the AvatarCore-Moderation API: account mutes.
package net.avatarcore.moderation.common;

import java.util.UUID;

public interface ModerationService {
    boolean isMuted(UUID account);
}
