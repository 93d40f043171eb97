// Stand-in for the Bukkit API: a world, known by name.
package org.bukkit;

public interface World {
    String getName();
}
