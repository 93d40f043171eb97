// Stand-in for the Bukkit API's plug-in loader: creates a JavaPlugin from its main class and
// switches it on and off. Used by the stand-in server.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    public static JavaPlugin create(Class<? extends JavaPlugin> main, Server server, PluginDescriptionFile description,
                                    File dataFolder, LifecycleEventManager<Plugin> lifecycle) throws ReflectiveOperationException {
        JavaPlugin.PENDING.set(new JavaPlugin.Init(server, description, dataFolder, lifecycle));
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            JavaPlugin.PENDING.remove();
        }
    }

    /** Marks the plug-in enabled, then runs onEnable; or marks it disabled, then runs onDisable. */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        // Exceptions from onEnable or onDisable reach the caller here; Bukkit's loader catches and
        // logs them.
        if (plugin.enabled == enabled) return;
        plugin.enabled = enabled;
        if (enabled) plugin.onEnable();
        else plugin.onDisable();
    }
}
