// Stand-in for the Bukkit API: a service provider's priority; with only Normal here, the first provider wins.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
