// Stand-in for the Bukkit API: a metadata value set on a player by a plug-in.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    boolean asBoolean();
    Plugin getOwningPlugin();
}
