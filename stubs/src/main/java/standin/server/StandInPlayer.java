// Stand-in host: a player connected to the stand-in server (a stand-in for Paper's CraftPlayer).
// What the player receives is printed as "[<name>] <MiniMessage>".
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    volatile boolean online = true;
    volatile Location location;

    StandInPlayer(StandInServer server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public Location getLocation() { return location; }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Unset nodes fall back to op status, as Bukkit does for unregistered ones; plugin.yml
     * permission defaults are not consulted.
     */
    @Override public boolean hasPermission(String node) { return server.permissions.getOrDefault(id, Map.of()).getOrDefault(node, server.ops.contains(id)); }
    @Override public boolean isPermissionSet(String node) { return server.permissions.getOrDefault(id, Map.of()).containsKey(node); }
    @Override public boolean canSee(Player player) { return !server.hidden.getOrDefault(id, Set.of()).contains(player.getUniqueId()); }
    @Override public void sendMessage(String message) { sendMessage(StandInServer.LEGACY.deserialize(message)); }

    @Override
    public void sendMessage(Component message) {
        if (online) server.print("[" + name + "] " + StandInServer.render(message));
    }

    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        if (online) server.print("[sound " + name + "] " + sound + " " + volume + " " + pitch);
    }

    private Map<String, Map<Plugin, MetadataValue>> metadata() {
        return server.metadata.computeIfAbsent(id, key -> new ConcurrentHashMap<>());
    }

    @Override public boolean hasMetadata(String key) { return !metadata().getOrDefault(key, Map.of()).isEmpty(); }
    @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata().getOrDefault(key, Map.of()).values()); }
    @Override public void setMetadata(String key, MetadataValue value) { metadata().computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(value.getOwningPlugin(), value); }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.isOutgoing(source, channel)) {
            // Bukkit throws ChannelNotRegisteredException, not IllegalArgumentException, here.
            throw new IllegalArgumentException("Plugin " + source.getName() + " is not registered to send on channel " + channel);
        }
        // Printed even when the client has not registered the channel, where CraftPlayer drops the
        // message.
        if (online) server.print("[plugin-message " + name + " " + channel + "] " + StandInServer.textOrBase64(message));
    }

    @Override public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
