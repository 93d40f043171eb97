// Stand-in for the Bukkit API: handler order, first to last.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Bukkit also has LOWEST, LOW and HIGHEST, which this stub lacks.
     */
    NORMAL, HIGH, MONITOR
}
