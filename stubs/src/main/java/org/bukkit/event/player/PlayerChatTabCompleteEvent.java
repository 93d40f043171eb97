// Stand-in for the Bukkit API: tab completion of a chat line (not a command).
package org.bukkit.event.player;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerChatTabCompleteEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String lastToken;
    private final Collection<String> completions;

    public PlayerChatTabCompleteEvent(Player who, String message, Collection<String> completions) {
        super(who);
        // Null completions are not checked here; Bukkit's constructor throws for them.
        this.lastToken = message.substring(message.lastIndexOf(' ') + 1);
        this.completions = completions;
    }

    public String getLastToken() { return lastToken; }
    public Collection<String> getTabCompletions() { return completions; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
