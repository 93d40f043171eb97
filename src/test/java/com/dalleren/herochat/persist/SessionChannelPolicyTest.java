/*
 * Pins the rules of SessionChannelPolicy, where channel names compare trimmed and lowercased.
 * select prefers the stored choice, then the default, then a joined channel. memberships adds
 * autojoin only when its second argument is 0, lets a forced leave beat a forced join, and falls
 * back to the default only for an empty result.
 */
package com.dalleren.herochat.persist;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class SessionChannelPolicyTest {
    @Test
    void selectsPreferenceThenDefaultThenFirstJoined() {
        Set<String> joined = Set.of("trade", "local", "aux");
        assertEquals("trade", SessionChannelPolicy.select(" Trade ", joined, "Local"));
        assertEquals("local", SessionChannelPolicy.select("staff", joined, "Local"));
        assertEquals("local", SessionChannelPolicy.select(null, joined, "LOCAL"));
        // Set.of has no fixed iteration order, so "aux" must be chosen by a rule inside select and
        // not by the order of the set.
        assertEquals("aux", SessionChannelPolicy.select("", Set.of("trade", "aux"), "Local"));
        assertNull(SessionChannelPolicy.select("trade", Set.of(), "Global"));
    }

    @Test
    void autojoinOnlyForANewProfileAndForcedLeaveWins() {
        Set<String> stored = Set.of("Trade", "Staff");
        Set<String> autojoin = Set.of("Help");
        assertEquals(Set.of("trade", "help", "local"),
                SessionChannelPolicy.memberships(stored, 0, autojoin, Set.of("Local", "Staff"), Set.of("staff"), "Global"));
        assertEquals(Set.of("trade", "staff"), SessionChannelPolicy.memberships(stored, 3, autojoin, Set.of(), Set.of(), "Global"));
    }

    @Test
    void defaultChannelFillsOnlyAnEmptyResult() {
        assertEquals(Set.of("global"), SessionChannelPolicy.memberships(Set.of("Trade"), 1, Set.of(), Set.of(), Set.of("trade"), "Global"));
        assertEquals(Set.of(), SessionChannelPolicy.memberships(Set.of(), 1, Set.of(), Set.of(), Set.of(), null));
    }
}
