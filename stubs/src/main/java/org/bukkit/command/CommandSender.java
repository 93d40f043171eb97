// Stand-in for the Bukkit API: whoever sends a command or receives a message.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    String getName();
    boolean hasPermission(String name);
    boolean isPermissionSet(String name);
}
