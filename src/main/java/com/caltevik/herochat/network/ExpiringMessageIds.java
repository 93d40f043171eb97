/*
 * Remembers recently seen message ids so repeats can be detected. It is bounded by a time-to-live
 * and by a maximum count, and evicts the oldest insertion first when full. All access is
 * synchronized on the instance.
 */
package com.caltevik.herochat.network;

import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ExpiringMessageIds {

    private final int capacity;
    private final long ttlMillis;
    private final Clock clock;
    private final Map<String, Long> seen = new LinkedHashMap<>();

    public ExpiringMessageIds(int capacity, Duration ttl) {
        this(capacity, ttl, Clock.systemUTC());
    }

    ExpiringMessageIds(int capacity, Duration ttl, Clock clock) {
        if (capacity < 1 || ttl.isZero() || ttl.isNegative()) throw new IllegalArgumentException();
        this.capacity = capacity;
        this.ttlMillis = ttl.toMillis();
        this.clock = clock;
    }

    /**
     * Purges expired ids first, then returns false for a repeat without extending its expiry. With
     * a 60 s ttl, an id seen at t=0 expires at 60,000 ms and counts as new again at exactly that
     * time.
     */
    public synchronized boolean firstSeen(String messageId) {
        long now = clock.millis();
        seen.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (seen.containsKey(messageId)) return false;
        while (seen.size() >= capacity) {
            String oldest = seen.keySet().iterator().next();
            seen.remove(oldest);
        }
        seen.put(messageId, now + ttlMillis);
        return true;
    }

    public synchronized int size() {
        return seen.size();
    }
}
