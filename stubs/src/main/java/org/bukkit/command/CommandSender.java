// Stand-in for the Bukkit API: whoever sends a command or receives a message.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    void sendMessage(Component message);

    String getName();
    boolean hasPermission(String name);

    boolean isPermissionSet(String name);
    boolean isOp();
}
