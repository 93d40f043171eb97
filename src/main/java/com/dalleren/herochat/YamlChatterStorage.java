/*
 * Stores chatter settings as one YAML file per profile UUID. load builds a StandardChatter for an
 * online player from the profile's file and attaches this storage, so the chatter's later
 * flagUpdate calls mark it here; update() writes every marked chatter, while update(chatter) and
 * removeChatter write one at once. Only StandardChatter instances are written, through toData.
 */
package com.dalleren.herochat;

import com.dalleren.herochat.identity.PlayerIdentity;
import com.dalleren.herochat.persist.ChatterData;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * One YAML file a profile, &lt;folder&gt;/&lt;profile uuid&gt;.yml, with the keys the migration
 * scanner reads plus mention sounds.
 */
public class YamlChatterStorage implements ChatterStorage {

    private final File folder;
    /**
     * Chatters awaiting a write; a set, so repeated flags write once.
     */
    private final Set<Chatter> marked = new HashSet<>();

    public YamlChatterStorage(File folder) {
        this.folder = folder;
    }

    /** A missing file gives defaults; an existing one counts as profile revision 1, so autojoin skips it. */
    public ChatterData read(PlayerIdentity identity, String name) {
        File file = file(identity.profileUuid());
        if (!file.exists()) {
            return ChatterData.empty(identity, name);
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        Set<String> channels = new HashSet<>();
        // Blank channel names are dropped.
        for (String channel : yaml.getStringList("channels")) {
            if (!channel.isBlank()) channels.add(channel);
        }
        Set<UUID> ignores = new HashSet<>();
        for (String id : yaml.getStringList("ignores")) {
            try {
                // A malformed entry is logged and skipped instead of failing the whole load.
                ignores.add(UUID.fromString(id));
            } catch (IllegalArgumentException invalid) {
                Herochat.warning("Skipped invalid ignored UUID " + id + " in " + file.getName());
            }
        }
        // Missing keys default to false, except mention sounds, which default to true; a missing
        // activeChannel stays null.
        return new ChatterData(identity, name, yaml.getString("activeChannel"), yaml.getBoolean("muted", false),
                yaml.getBoolean("ignorepms", false), yaml.getBoolean("mentionsounds", true), ignores, channels, 0, 1);
    }

    private File file(UUID profile) {
        return new File(folder, profile + ".yml");
    }

    private void write(Chatter chatter) {
        // Any other Chatter type is skipped without writing.
        if (!(chatter instanceof StandardChatter standard)) return;
        ChatterData data = standard.toData();
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("UUID", data.identity().profileUuid().toString());
        yaml.set("name", data.lastKnownName());
        yaml.set("activeChannel", data.activeChannelPreference());
        yaml.set("muted", data.muted());
        yaml.set("ignorepms", data.ignoringPrivateMessages());
        yaml.set("mentionsounds", data.mentionSoundsEnabled());
        // Lists are sorted so the same state always writes the same file.
        yaml.set("channels", data.joinedProfileChannels().stream().sorted().toList());
        yaml.set("ignores", data.ignoredAccountUuids().stream().map(UUID::toString).sorted().toList());
        try {
            folder.mkdirs();
            yaml.save(file(data.identity().profileUuid()));
        } catch (IOException exception) {
            Herochat.severe("Could not save chatter " + data.lastKnownName() + ": " + exception.getMessage());
        }
    }

    /** Builds the chatter of the online player of that name, for the profile playerUUID. */
    @Override
    public Chatter load(@NotNull String playerName, @NotNull UUID playerUUID) {
        Player player = Bukkit.getPlayerExact(playerName);
        // Only an online player with exactly this name gets a chatter; otherwise null.
        if (player == null) return null;
        // The identity pairs the player's own UUID with the given playerUUID.
        PlayerIdentity identity = new PlayerIdentity(player.getUniqueId(), playerUUID);
        StandardChatter chatter = new StandardChatter(player, identity, read(identity, playerName));
        chatter.attachStorage(this);
        return chatter;
    }

    @Override
    public void flagUpdate(@NotNull Chatter chatter) {
        marked.add(chatter);
    }

    @Override
    public void update() {
        // write never touches marked, so iterating it directly is fine before clearing.
        marked.forEach(this::write);
        marked.clear();
    }

    @Override
    public void update(@NotNull Chatter chatter) {
        // Unmarked first so a later update() does not write it again.
        marked.remove(chatter);
        write(chatter);
    }

    @Override
    public void removeChatter(@NotNull Chatter chatter) {
        // Removal writes the final state; the file is kept.
        update(chatter);
    }
}
