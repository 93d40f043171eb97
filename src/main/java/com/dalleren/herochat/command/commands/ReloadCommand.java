package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.ChannelManager;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import java.util.Set;

import org.bukkit.command.CommandSender;

/**
 * Re-reads config, message texts and channels; online chatters keep their channels and focus by
 * channel name, on the newly loaded channel objects.
 */
public final class ReloadCommand extends BasicCommand {

    public ReloadCommand() {
        super("Reload");
        setDescription("Reload config, messages and channels.");
        setUsage("/ch reload");
        setArgumentRange(0, 0);
        setIdentifiers("ch reload", "herochat reload");
        setPermission("herochat.reload");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        // Pending channel changes are written first, so the reload reads them back.
        Herochat.getChannelManager().getStorage().update();
        // The reload leaves the chatters alone: they still hold the old channel objects.
        Herochat.getPlugin().reload();
        // Fetched after the reload, so the look-ups below go to the channels just loaded.
        ChannelManager channels = Herochat.getChannelManager();
        for (Chatter chatter : Herochat.getChatterManager().getChatters()) {
            Channel active = chatter.getActiveChannel();
            Set<Channel> joined = chatter.getChannels();
            // Unfocused first, so dropping the old channel objects does not refocus and announce.
            chatter.setActiveChannel(null, false, false);
            // Every old channel is dropped before any new one is added; all flags are false, so
            // nothing is saved or announced.
            for (Channel old : joined) chatter.removeChannel(old, false, false);
            for (Channel old : joined) {
                // Matched by name; a channel that no longer exists is simply not re-added.
                Channel channel = channels.getChannel(old.getName());
                if (channel != null) chatter.addChannel(channel, false, false);
            }
            // The old focus is restored only when that channel came back and was re-joined;
            // otherwise refocus() chooses, even for a chatter that had no focus.
            Channel focus = active == null ? null : channels.getChannel(active.getName());
            if (focus != null && chatter.hasChannel(focus)) {
                chatter.setActiveChannel(focus, false, false);
            } else {
                chatter.refocus();
            }
        }
        Messaging.tell(sender, "reload_done");
        return true;
    }
}
