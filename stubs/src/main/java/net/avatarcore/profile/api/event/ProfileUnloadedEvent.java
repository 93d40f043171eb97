// Stand-in for the AvatarCore-ProfileCore API: a player's active profile was unloaded.
package net.avatarcore.profile.api.event;

import net.avatarcore.profile.api.ProfileContext;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ProfileUnloadedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final ProfileContext context;

    public ProfileUnloadedEvent(Player player, ProfileContext context) {
        this.player = player;
        this.context = context;
    }

    public Player player() { return player; }
    public ProfileContext context() { return context; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
