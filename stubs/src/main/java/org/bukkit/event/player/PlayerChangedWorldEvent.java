// Stand-in for the Bukkit API: a player moved to another world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerChangedWorldEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerChangedWorldEvent(Player player) { super(player); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}
