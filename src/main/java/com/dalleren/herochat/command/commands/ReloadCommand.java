package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.ChannelManager;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
        Map<Chatter, List<String>> joined = new HashMap<>();
        Map<Chatter, String> active = new HashMap<>();
        for (Chatter chatter : Herochat.getChatterManager().getChatters()) {
            joined.put(chatter, chatter.getChannels().stream().map(Channel::getName).toList());
            if (chatter.getActiveChannel() != null) active.put(chatter, chatter.getActiveChannel().getName());
        }
        Herochat.getPlugin().reload();
        ChannelManager channels = Herochat.getChannelManager();
        joined.forEach((chatter, names) -> {
            // Unfocused first, so dropping the old channel objects does not refocus and announce.
            chatter.setActiveChannel(null, false, false);
            for (Channel old : Set.copyOf(chatter.getChannels())) chatter.removeChannel(old, false, false);
            for (String name : names) {
                Channel channel = channels.getChannel(name);
                if (channel != null) chatter.addChannel(channel, false, false);
            }
            Channel focus = channels.getChannel(active.get(chatter));
            if (focus != null && chatter.hasChannel(focus)) {
                chatter.setActiveChannel(focus, false, false);
            } else {
                chatter.refocus();
            }
        });
        CommandSupport.tell(sender, "reload_done");
        return true;
    }
}
