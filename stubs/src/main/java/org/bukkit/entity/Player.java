// Stand-in for the Bukkit API: an online player.
package org.bukkit.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender, OfflinePlayer {
    Location getLocation();
    World getWorld();
    void playSound(Location location, String sound, float volume, float pitch);
    boolean canSee(Player player);
    boolean hasMetadata(String key);
    List<MetadataValue> getMetadata(String key);
    void setMetadata(String key, MetadataValue value);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
