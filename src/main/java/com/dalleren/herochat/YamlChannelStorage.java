/*
 * Persists channels as one YAML file each in a folder, named after the channel. Writes are
 * batched: flagUpdate marks a channel dirty and update() saves every marked channel, while
 * update(channel) and addChannel save at once and removeChannel drops the mark and deletes the
 * file. Reading rebuilds a StandardChannel, filling defaults for missing keys.
 */
package com.dalleren.herochat;

import com.caltevik.herochat.api.ChannelStorage;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/** One YAML file a channel: &lt;folder&gt;/&lt;name&gt;.yml. */
public class YamlChannelStorage implements ChannelStorage {
    private final File folder;
    /**
     * Channels flagged but not yet written, matched by the channels' own equals and hashCode.
     */
    private final Set<Channel> dirty = new HashSet<>();

    public YamlChannelStorage(File folder) {
        this.folder = folder;
    }

    @Override
    public Channel load(String name) {
        File file = new File(folder, name + ".yml");
        // A missing file gives null rather than a new channel.
        return file.isFile() ? read(file) : null;
    }

    @Override
    public Set<Channel> loadChannels() {
        Set<Channel> channels = new HashSet<>();
        // listFiles gives null when the folder is missing or unreadable, which yields an empty
        // set.
        File[] files = folder.listFiles((dir, file) -> file.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                channels.add(read(file));
            }
        }
        return channels;
    }

    @Override
    public void addChannel(Channel channel) {
        update(channel);
    }

    @Override
    public void removeChannel(Channel channel) {
        // The mark is dropped first so a later update() cannot write the file back.
        dirty.remove(channel);
        new File(folder, channel.getName() + ".yml").delete();
    }

    @Override
    public void flagUpdate(Channel channel) {
        dirty.add(channel);
    }

    @Override
    public void update(Channel channel) {
        // The mark is cleared before saving, so a failed save is only logged and a later update()
        // does not retry it.
        dirty.remove(channel);
        YamlConfiguration config = new YamlConfiguration();
        config.set("name", channel.getName());
        config.set("nick", channel.getNick());
        config.set("format", channel.getFormat());
        config.set("password", channel.getPassword());
        config.set("color", channel.getColor().name());
        config.set("distance", channel.getDistance());
        config.set("shortcutAllowed", channel.isShortcutAllowed());
        config.set("verbose", channel.isVerbose());
        config.set("crossworld", channel.isCrossWorld());
        config.set("chatcost", channel.getChatCost());
        config.set("crossserver", channel.isCrossServer());
        config.set("muted", channel.isMuted());
        config.set("moderators", strings(channel.getModerators()));
        config.set("mutes", strings(channel.getMutes()));
        config.set("bans", strings(channel.getBans()));
        try {
            // Creates the folder on the first save.
            folder.mkdirs();
            config.save(new File(folder, channel.getName() + ".yml"));
        } catch (IOException exception) {
            Herochat.severe("Could not save channel " + channel.getName() + ": " + exception.getMessage());
        }
    }

    @Override
    public void update() {
        // Iterates a copy because update(channel) removes each entry from dirty.
        for (Channel channel : List.copyOf(dirty)) {
            update(channel);
        }
    }

    private static Channel read(File file) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Without a name key the file name minus .yml is used, so global.yml gives global.
        String name = config.getString("name", file.getName().substring(0, file.getName().length() - 4));
        StandardChannel channel = new StandardChannel(name, config.getString("nick"));
        channel.setFormat(config.getString("format", "{default}"));
        channel.setPassword(config.getString("password", ""));
        // Upper-cased so red reads as RED; an unknown colour name makes valueOf throw.
        channel.setColor(ChatColor.valueOf(config.getString("color", "WHITE").toUpperCase(Locale.ROOT)));
        channel.setDistance(config.getInt("distance", 0));
        channel.setShortcutAllowed(config.getBoolean("shortcutAllowed", false));
        channel.setVerbose(config.getBoolean("verbose", true));
        channel.setCrossWorld(config.getBoolean("crossworld", true));
        channel.setChatCost(config.getDouble("chatcost", 0));
        channel.setCrossServer(config.getBoolean("crossserver", false));
        channel.setMuted(config.getBoolean("muted", false));
        uuids(config, "moderators", channel::setModerator);
        // Each listed UUID is set to true; a missing key reads as an empty list.
        uuids(config, "mutes", channel::setMuted);
        uuids(config, "bans", channel::setBanned);
        return channel;
    }

    private static void uuids(YamlConfiguration config, String key, BiConsumer<UUID, Boolean> setter) {
        for (String id : config.getStringList(key)) {
            setter.accept(UUID.fromString(id), true);
        }
    }

    private static List<String> strings(Collection<UUID> ids) {
        return ids.stream().map(UUID::toString).toList();
    }
}
