/*
 * Toggles whether the sending player ignores another player, keyed by UUID. With no argument it
 * lists the ignored players' names, sorted. With a name it first looks for a visible online
 * player. Failing that, it searches the existing ignore list by last known name. A toggle is
 * confirmed only when the chatter's state reads back as requested.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Toggles ignoring a player; with no argument lists whom the sender ignores. */
public final class IgnoreCommand extends BasicCommand {

    public IgnoreCommand() {
        super("Ignore");
        setDescription("Ignore or stop ignoring a player, or list whom you ignore.");
        setUsage("/ignore [player]");
        setArgumentRange(0, 1);
        setIdentifiers("ignore", "ch ignore", "herochat ignore");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Chatter chatter = CommandSupport.chatter(sender);
        if (chatter == null) return true;
        if (args.length == 0) {
            // Each UUID is turned into a name by name(), so a player the server has no name for
            // shows as the UUID text; an empty list joins to an empty string and selects
            // ignore_none.
            String names = chatter.getIgnores().stream().map(IgnoreCommand::name).sorted().collect(Collectors.joining(", "));
            Messaging.tell(sender, names.isEmpty() ? "ignore_none" : "ignore_list", "players", names);
            return true;
        }
        UUID id = null;
        String name = args[0];
        Player target = CommandSupport.visible(sender, name);
        if (target != null) {
            id = target.getUniqueId();
            name = target.getName();
            Chatter other = Herochat.getChatterManager().getChatter(target);
            // canIgnore is consulted only when starting to ignore. Removing an ignore is never
            // checked here, and a target without a loaded chatter skips the check.
            if (!chatter.isIgnoring(id) && other != null) {
                Chatter.Result result = chatter.canIgnore(other);
                if (result != Chatter.Result.ALLOWED) {
                    // INVALID is reported as ignoring oneself; any other refusal is reported as
                    // the target being exempt.
                    Messaging.tell(sender, result == Chatter.Result.INVALID ? "ignore_self" : "ignore_exempt", "player", name);
                    return true;
                }
            }
        } else {
            // A player who is offline can still be taken off the list by name.
            for (UUID ignored : chatter.getIgnores()) {
                // Names are compared without case; if two ignored UUIDs resolve to the same name,
                // the last one in iteration order wins.
                if (name(ignored).equalsIgnoreCase(args[0])) {
                    id = ignored;
                    name = name(ignored);
                }
            }
        }
        if (id == null) {
            Messaging.tell(sender, "command_noPlayer", "player", name);
            return true;
        }
        boolean ignore = !chatter.isIgnoring(id);
        chatter.setIgnore(id, ignore, true);
        // The storage may refuse the change (the chatter then says so), so the state is read back.
        if (chatter.isIgnoring(id) == ignore) Messaging.tell(sender, ignore ? "ignore_on" : "ignore_off", "player", name);
        return true;
    }

    /**
     * The name the server knows for this UUID, or the UUID string when it has none.
     */
    private static String name(UUID id) {
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name == null ? id.toString() : name;
    }
}
