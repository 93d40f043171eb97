/*
 * Static entry point that forwards each call to the matching static accessor on Herochat. Callers
 * can reach the plugin instance, its managers and message lookups without holding a plugin
 * reference. The class keeps no state and cannot be instantiated.
 */
package com.caltevik.herochat;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.ChannelManager;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.ChatterManager;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.MessageHandler;
import com.dalleren.herochat.MessageNotFoundException;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * You should use HerochatAPI to interact with Herochat.
 */
public final class HerochatAPI {

    /**
     * You should not attempt to construct an instance of this class.
     */
    private HerochatAPI() {
    }

    @NotNull
    public static JavaPlugin getPlugin() {
        return Herochat.getPlugin();
    }

    @NotNull
    public static ChannelManager getChannelManager() {
        return Herochat.getChannelManager();
    }

    @NotNull
    public static ChatterManager getChatterManager() {
        return Herochat.getChatterManager();
    }

    @NotNull
    public static MessageHandler getMessageHandler() {
        return Herochat.getMessageHandler();
    }

    @NotNull
    public static String getMessage(@NotNull String key) throws MessageNotFoundException {
        return Herochat.getMessage(key);
    }

    /**
     * Asks the channel manager on every call, so the result follows whichever channel the manager
     * currently reports as the default.
     */
    @NotNull
    public static Channel getDefaultChannel() {
        return Herochat.getChannelManager().getDefaultChannel();
    }

    /**
     * Delegates to the chatter manager, so the Chatter returned is whatever that manager holds for
     * this player.
     */
    @NotNull
    public static Chatter getChatter(@NotNull Player player) {
        return Herochat.getChatterManager().getChatter(player);
    }
}
