/*
 * Handles the create subcommand. It takes a name and an optional nick and rejects either one
 * unless it is made only of letters, digits, underscores and hyphens. It also rejects them if the
 * channel manager already knows a channel by either one. Otherwise it registers a new
 * StandardChannel.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.ChannelManager;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.StandardChannel;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;

/** Creates a channel and writes it to the channel storage; the nick defaults to the name. */
public final class CreateCommand extends BasicCommand {

    public CreateCommand() {
        super("Create");
        setDescription("Create a channel.");
        setUsage("/ch create <name> [nick]");
        setArgumentRange(1, 2);
        setIdentifiers("ch create", "herochat create");
        setPermission("herochat.create");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        String name = args[0];
        // With one argument the nick equals the name, so "/ch create global" gives channel global
        // with nick global.
        String nick = args.length > 1 ? args[1] : name;
        ChannelManager channels = Herochat.getChannelManager();
        if (!CommandSupport.validName(name) || !CommandSupport.validName(nick)) {
            Messaging.tell(sender, "create_invalid");
        } else if (channels.hasChannel(name) || channels.hasChannel(nick)) {
            // When both clash, the name is reported, because hasChannel(name) is tested first in
            // this ternary.
            Messaging.tell(sender, "create_exists", "channel", channels.hasChannel(name) ? name : nick);
        } else {
            channels.addChannel(new StandardChannel(name, nick));
            Messaging.tell(sender, "create_done", "channel", name);
        }
        return true;
    }
}
