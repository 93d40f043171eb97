// Stand-in for the Paper API: the source of a Brigadier command, i.e. who sent it.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
