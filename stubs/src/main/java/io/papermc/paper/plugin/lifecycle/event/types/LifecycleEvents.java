// Stand-in for the Paper API: the lifecycle event types.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import org.bukkit.plugin.Plugin;

public final class LifecycleEvents {
    private LifecycleEvents() {}

    public static final LifecycleEventType<Plugin, ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>();
}
