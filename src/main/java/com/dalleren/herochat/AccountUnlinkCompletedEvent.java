/*
 * A Bukkit event reporting one finished Discord unlink. It carries the player if online on this
 * backend, the account UUID and the Discord id. Every value is fixed at construction.
 */
package com.dalleren.herochat;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A Discord account was unlinked from a Minecraft account; the player is null when offline on this backend. */
public class AccountUnlinkCompletedEvent extends Event {
    /**
     * Shared by all instances; getHandlers and the static getHandlerList return this same list so
     * that Bukkit can dispatch to registered listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final UUID accountId;
    private final String discordId;

    public AccountUnlinkCompletedEvent(Player player, UUID accountId, String discordId) {
        this.player = player;
        this.accountId = accountId;
        this.discordId = discordId;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public String getDiscordId() {
        return discordId;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
