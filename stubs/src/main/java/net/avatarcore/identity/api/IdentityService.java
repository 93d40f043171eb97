// Stand-in for the AvatarCore-Identity API: the character a player presents now.
package net.avatarcore.identity.api;

import java.util.Optional;
import net.avatarcore.identity.model.CharacterIdentity;
import org.bukkit.entity.Player;

public interface IdentityService {
    Optional<CharacterIdentity> getActiveIdentity(Player player);
}
