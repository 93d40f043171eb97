// Stand-in for the AvatarCore-ProfileCore API: which profile a player plays now.
package net.avatarcore.profile.api;

import java.util.Optional;
import org.bukkit.entity.Player;

public interface ProfileService {
    Optional<ProfileContext> activeContext(Player player);
}
