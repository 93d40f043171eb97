package com.caltevik.herochat.api;

import com.dalleren.herochat.Channel;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Implementations must return non-null even when the message argument is null.
 */
public interface TagFormatter {

    /**
     * Gets the formatted tag for the given Player in the given Channel.
     *
     * @param message the tag to format, this may be null
     * @param player  the Player viewing the tag
     * @param channel the Channel the Chatter is speaking in
     *
     * @return the formatted tag
     */
    @NotNull String formatTag(String message, Player player, Channel channel);
}
