/*
 * Tests channel permission checks against a freshly started test server holding the default
 * channel and one added channel. Each test grants nodes or operator status to a single joined
 * player, then compares the full set of granted permissions, so an unexpected extra grant fails
 * too.
 */
package com.dalleren.herochat;

import static org.junit.jupiter.api.Assertions.*;

import com.dalleren.herochat.Chatter.Permission;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Herochat.hasChannelPermission: the public default channel, channel nodes, forced joins and leaves. */
class ChannelPermissionTest {
    /**
     * A fresh data folder for each test.
     */
    @TempDir
    Path dir;
    StandInServer server;
    Channel global;
    /**
     * Added to the channel manager only in start, once the server is running.
     */
    Channel trade = new StandardChannel("Trade", "T");
    Player alice;

    @BeforeEach
    void start() throws Exception {
        // Started with no extra configuration.
        server = TestServer.start(dir, Map.of());
        global = Herochat.getChannelManager().getDefaultChannel();
        Herochat.getChannelManager().addChannel(trade);
        alice = server.join("Alice");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Asks about every Permission value, one at a time.
     */
    Set<Permission> granted(Channel channel) {
        Set<Permission> granted = EnumSet.noneOf(Permission.class);
        for (Permission permission : Permission.values()) {
            if (Herochat.hasChannelPermission(alice, channel, permission)) granted.add(permission);
        }
        return granted;
    }

    @Test
    void defaultChannelGrantsOnlyItsPublicPermissions() {
        assertEquals(EnumSet.of(Permission.JOIN, Permission.LEAVE, Permission.SPEAK, Permission.FOCUS, Permission.AUTOJOIN), granted(global));
        // Without nodes, a player gets nothing on a non-default channel.
        assertEquals(Set.of(), granted(trade));
    }

    @Test
    void otherChannelsNeedTheirNodeOrTheWildcard() {
        // Channel nodes use the lower-cased channel name, so Trade is checked as
        // herochat.speak.trade.
        server.perm("Alice", "herochat.speak.trade", true);
        server.perm("Alice", "herochat.mute.*", true);
        server.perm("Alice", "herochat.kick.global", true);
        assertEquals(EnumSet.of(Permission.SPEAK, Permission.MUTE), granted(trade));
        // Node grants add to the default channel's public permissions.
        assertTrue(granted(global).containsAll(EnumSet.of(Permission.MUTE, Permission.KICK)));
    }

    @Test
    void forcedJoinAndLeaveFollowOnlyExplicitGrants() {
        // An operator gets every permission except forced joins and leaves.
        server.op("Alice");
        Set<Permission> unforced = EnumSet.complementOf(EnumSet.of(Permission.FORCE_JOIN, Permission.FORCE_LEAVE));
        assertEquals(unforced, granted(trade));
        assertEquals(unforced, granted(global));
        server.perm("Alice", "herochat.force.join.trade", true);
        server.perm("Alice", "herochat.force.leave.*", true);
        assertEquals(EnumSet.allOf(Permission.class), granted(trade));
        // Setting the channel node to false removes the forced join again.
        server.perm("Alice", "herochat.force.join.trade", false);
        assertFalse(granted(trade).contains(Permission.FORCE_JOIN));
    }
}
