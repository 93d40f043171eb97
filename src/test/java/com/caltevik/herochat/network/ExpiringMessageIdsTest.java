/*
 * Tests the duplicate-message-id filter with a hand-driven clock. instant() reads the mutable now
 * field, so the test moves time in exact milliseconds.
 */
package com.caltevik.herochat.network;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class ExpiringMessageIdsTest {
    long now = 1_000;
    final Clock clock = new Clock() {
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return Instant.ofEpochMilli(now); }
    };

    @Test
    void idsRepeatOnlyAfterExpiryOrEviction() {
        // Capacity two, with a 100 ms lifetime.
        ExpiringMessageIds ids = new ExpiringMessageIds(2, Duration.ofMillis(100), clock);
        assertTrue(ids.firstSeen("a"));
        assertFalse(ids.firstSeen("a"));
        now += 99;
        // After 99 ms the id is still held, and after exactly 100 ms it counts as new again.
        assertFalse(ids.firstSeen("a"));
        now += 1;
        assertTrue(ids.firstSeen("a"));
        assertTrue(ids.firstSeen("b"));
        // Adding c makes three entries, so the oldest, a, is evicted. Re-adding a then evicts b
        // while c stays.
        assertTrue(ids.firstSeen("c"));
        assertEquals(2, ids.size());
        assertTrue(ids.firstSeen("a"));
        assertFalse(ids.firstSeen("c"));
    }
}
