/*
 * Reads a player's LuckPerms primary group, group display name and "name-color" meta. Each lookup
 * returns a fallback when LuckPerms is not enabled, its service is not registered, or the lookup
 * throws. Catching LinkageError also covers the API classes failing to load.
 */
package com.dalleren.herochat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class LuckPermsRankResolver {
  /**
   * Six hex digits, with an optional leading '#', and nothing else.
   */
  private static final Pattern HEX_COLOR = Pattern.compile("^#?([0-9a-fA-F]{6})$");

  private LuckPermsRankResolver() {}

  /**
   * Returns "None" for every failure path.
   */
  public static String primaryGroup(Player player) {
    if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) return "None";
    try {
      LuckPerms luckPerms = Bukkit.getServicesManager().load(LuckPerms.class);
      if (luckPerms == null) return "None";
      return luckPerms.getPlayerAdapter(Player.class).getUser(player).getPrimaryGroup();
    } catch (RuntimeException | LinkageError ignored) {
      return "None";
    }
  }

  static String displayName(Player player, String fallbackGroup) {
    if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) return fallbackGroup;
    try {
      LuckPerms luckPerms = Bukkit.getServicesManager().load(LuckPerms.class);
      if (luckPerms == null) return fallbackGroup;
      User user = luckPerms.getPlayerAdapter(Player.class).getUser(player);
      String primaryGroup = user.getPrimaryGroup();
      Group group = luckPerms.getGroupManager().getGroup(primaryGroup);
      // An unknown group gives the raw primary group name, not the fallback.
      if (group == null) return primaryGroup;
      String displayName = group.getDisplayName();
      // A blank display name falls back to the group's own name.
      return (displayName == null || displayName.isBlank()) ? group.getName() : displayName;
    } catch (RuntimeException | LinkageError ignored) {
      return fallbackGroup;
    }
  }

  static String nameColor(Player player) {
    if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) return "";
    try {
      LuckPerms luckPerms = Bukkit.getServicesManager().load(LuckPerms.class);
      if (luckPerms == null) return "";
      User user = luckPerms.getPlayerAdapter(Player.class).getUser(player);
      return legacyHexColor(user.getCachedData().getMetaData().getMetaValue("name-color"));
    } catch (RuntimeException | LinkageError ignored) {
      return "";
    }
  }

  /**
   * Converts a hex colour to the legacy section-sign format. "#ff8800" gives "§x§f§f§8§8§0§0".
   * Null, "ff88" or "#ggg000" give "".
   */
  static String legacyHexColor(String value) {
    if (value == null) return "";
    Matcher matcher = HEX_COLOR.matcher(value.trim());
    if (!matcher.matches()) return "";
    StringBuilder legacy = new StringBuilder("§x");
    for (char digit : matcher.group(1).toCharArray()) {
      legacy.append('§').append(digit);
    }
    return legacy.toString();
  }
}
