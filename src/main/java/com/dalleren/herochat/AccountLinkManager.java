package com.dalleren.herochat;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Discord links by account, kept in account-links.yml and saved on every change. Reward claims
 * are kept apart from the links, so an unlink never frees a claim.
 */
public class AccountLinkManager {
    private final File file;
    private final YamlConfiguration data;

    public AccountLinkManager(File dataFolder) {
        this.file = new File(dataFolder, "account-links.yml");
        // A missing file loads as an empty configuration, so every account starts unlinked.
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Every method is synchronized, so a claim's check and set cannot interleave with another
     * thread's.
     */
    public synchronized boolean isLinked(UUID account) {
        // Linked means the id key exists; a tag alone does not count.
        return data.contains("links." + account + ".id");
    }

    public synchronized String getDiscordId(UUID account) {
        return data.getString("links." + account + ".id");
    }

    public synchronized String getDiscordTag(UUID account) {
        return data.getString("links." + account + ".tag");
    }

    public synchronized void recordLink(UUID account, String discordId, String discordTag) {
        data.set("links." + account + ".id", discordId);
        data.set("links." + account + ".tag", discordTag);
        save();
    }

    public synchronized void recordUnlink(UUID account) {
        // Clearing the account's whole section drops both id and tag; rewards live under their own
        // path and stay.
        data.set("links." + account, null);
        save();
    }

    /** True only the first time the account claims its reward. */
    public synchronized boolean claimReward(UUID account) {
        // An absent key reads as false, so an account never seen may claim once.
        if (data.getBoolean("rewards." + account)) return false;
        data.set("rewards." + account, true);
        save();
        return true;
    }

    /**
     * A failed save is only logged; the change stays in memory and is written with the next save.
     */
    private void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            Herochat.severe("Could not save " + file.getName() + ": " + e.getMessage());
        }
    }
}
