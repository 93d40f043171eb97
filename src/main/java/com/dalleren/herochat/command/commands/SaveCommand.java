/*
 * Writes channel storage and then chatter data on demand, and confirms to the sender. It takes no
 * arguments and needs the save permission.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;

/** Writes every changed channel and chatter now. */
public final class SaveCommand extends BasicCommand {

    public SaveCommand() {
        super("Save");
        setDescription("Save channels and chatters.");
        setUsage("/ch save");
        setArgumentRange(0, 0);
        setIdentifiers("ch save", "herochat save");
        setPermission("herochat.save");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        // Channels are written before chatters. An exception from either write propagates out, so
        // the confirmation is sent only after both calls return.
        Herochat.getChannelManager().getStorage().update();
        Herochat.getChatterManager().save();
        Messaging.tell(sender, "save_done");
        return true;
    }
}
