/*
 * Sends one message from a player into a named channel once canSpeak allows it, and leaves the
 * active channel as it is.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Speaks once in a channel without changing focus; channel shortcuts ("/g hello") arrive as "ch qm g hello". */
public final class QuickMsgCommand extends BasicCommand {

    public QuickMsgCommand() {
        super("Quick Message");
        setDescription("Send one message to a channel without focusing it.");
        setUsage("/ch qm <channel> <message>");
        setArgumentRange(2, Integer.MAX_VALUE);
        setIdentifiers("ch qm", "herochat qm");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Chatter chatter = CommandSupport.chatter(sender);
        Channel channel = chatter == null ? null : CommandSupport.channel(sender, args[0]);
        // An INVALID result from canSpeak is reported as command_notMember.
        if (channel == null || CommandSupport.refused(sender, chatter.canSpeak(channel), channel, "command_notMember")) {
            return true;
        }
        // The words after the channel name are rejoined into a plain text component. It is handed
        // over with "%1$s: %2$s", a Java format string whose placeholders take its first and
        // second arguments.
        Herochat.getMessageHandler().handle((Player) sender, channel,
                Component.text(String.join(" ", Arrays.copyOfRange(args, 1, args.length))), "%1$s: %2$s");
        return true;
    }
}
