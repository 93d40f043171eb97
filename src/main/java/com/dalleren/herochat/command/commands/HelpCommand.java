/*
 * Lists each registered command under a header, with its usage and description, when the command
 * needs no permission or the sender holds it; the handler passed in supplies the commands.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.command.Command;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.command.CommandHandler;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;

/** The commands the sender may use, with usage; a bare "/ch" shows it too. */
public final class HelpCommand extends BasicCommand {
    /**
     * Queried on each execution rather than copied at construction.
     */
    private final CommandHandler handler;

    public HelpCommand(CommandHandler handler) {
        super("Help");
        this.handler = handler;
        setDescription("List the commands you may use.");
        setUsage("/ch help");
        setArgumentRange(0, 0);
        setIdentifiers("ch help", "herochat help", "ch", "herochat");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Messaging.tell(sender, "help_header");
        for (Command command : handler.getCommands()) {
            // A command whose permission string is empty is shown to every sender.
            if (command.getPermission().isEmpty() || sender.hasPermission(command.getPermission())) {
                Messaging.tell(sender, "help_entry", "usage", command.getUsage(), "description", command.getDescription());
            }
        }
        return true;
    }
}
