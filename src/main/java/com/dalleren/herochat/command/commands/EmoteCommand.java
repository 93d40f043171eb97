/*
 * Handles /me and its aliases: it resolves the sender's chatter and then their active channel,
 * runs the speak and emote checks, and passes the joined words to the message handler as an emote.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** An action in the active channel's emote form ("* Alice waves"). */
public final class EmoteCommand extends BasicCommand {

    public EmoteCommand() {
        super("Emote");
        setDescription("Describe an action in your active channel.");
        setUsage("/me <action>");
        setArgumentRange(1, Integer.MAX_VALUE);
        setIdentifiers("me", "ch emote", "herochat emote");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Chatter chatter = CommandSupport.chatter(sender);
        // channelOrActive runs only when a chatter exists, so the console stops at the reply from
        // chatter() and never reaches the cast to Player below.
        Channel channel = chatter == null ? null : CommandSupport.channelOrActive(sender, null);
        // An emote is speech too, so the speak checks (mutes, membership) come before the emote one.
        if (channel == null
                || CommandSupport.refused(sender, chatter.canSpeak(channel), channel, "command_notMember")
                || CommandSupport.refused(sender, chatter.canEmote(channel), channel, "command_notMember")) {
            return true;
        }
        // The arguments are joined with single spaces, so "waves at everyone" becomes one action
        // string.
        Herochat.getMessageHandler().sendEmote((Player) sender, channel, String.join(" ", args));
        return true;
    }
}
