/*
 * Toggles the sender's AFK state and sets or clears the away message.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;

/** Toggles AFK; the optional message is shown to whoever sends a private message meanwhile. */
public final class AfkCommand extends BasicCommand {

    public AfkCommand() {
        super("AFK");
        setDescription("Mark yourself as away, or back.");
        setUsage("/afk [message]");
        setArgumentRange(0, Integer.MAX_VALUE);
        setIdentifiers("afk", "ch afk", "herochat afk");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Chatter chatter = CommandSupport.chatter(sender);
        // A null chatter ends the command as handled.
        if (chatter == null) return true;
        boolean afk = !chatter.isAFK();
        chatter.setAFK(afk);
        // Going AFK stores all arguments joined by spaces, empty when none are given; coming back
        // clears the message.
        chatter.setAFKMessage(afk ? String.join(" ", args) : "");
        Messaging.tell(sender, afk ? "afk_on" : "afk_off");
        return true;
    }
}
