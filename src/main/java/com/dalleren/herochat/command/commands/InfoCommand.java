/*
 * Shows a channel's settings to the sender, one line per setting after a header. The channel comes
 * from the argument or else from the sender's active channel. A player must pass canViewInfo,
 * while the console is not checked.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import java.util.Locale;

import org.bukkit.command.CommandSender;

/** The settings of a channel, the active one by default; the password itself is not shown. */
public final class InfoCommand extends BasicCommand {

    public InfoCommand() {
        super("Info");
        setDescription("Show a channel's settings.");
        setUsage("/ch info [channel]");
        setArgumentRange(0, 1);
        setIdentifiers("ch info", "herochat info");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Channel channel = CommandSupport.channelOrActive(sender, args.length > 0 ? args[0] : null);
        if (channel == null || CommandSupport.denied(sender, channel, chatter -> chatter.canViewInfo(channel))) return true;
        // Flat name/value pairs: each even index is a setting name and the following odd index
        // holds its value, so the length must stay even. String.valueOf prints a null nick as
        // "null", and the colour name is lower-cased with Locale.ROOT so the text does not depend
        // on the default locale.
        String[] settings = {
                "nick", String.valueOf(channel.getNick()),
                "format", channel.getFormat(),
                "password", channel.getPassword().isEmpty() ? "none" : "set",
                "distance", String.valueOf(channel.getDistance()),
                "color", channel.getColor().name().toLowerCase(Locale.ROOT),
                "shortcut", String.valueOf(channel.isShortcutAllowed()),
                "verbose", String.valueOf(channel.isVerbose()),
                "crossworld", String.valueOf(channel.isCrossWorld()),
                "chatcost", String.valueOf(channel.getChatCost()),
                "crossserver", String.valueOf(channel.isCrossServer()),
                "muted", String.valueOf(channel.isMuted()),
                "moderators", String.valueOf(channel.getModerators().size()),
                "members", String.valueOf(channel.getMembers().size())};
        Messaging.tell(sender, "info_header", "channel", channel.getName());
        // Steps by two over the 26 entries, giving 13 info_line messages.
        for (int i = 0; i < settings.length; i += 2) {
            Messaging.tell(sender, "info_line", "setting", settings[i], "value", settings[i + 1]);
        }
        return true;
    }
}
