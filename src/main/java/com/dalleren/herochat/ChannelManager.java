/*
 * Keeps the channels in a sorted concurrent map keyed by lower-cased name and keeps ChannelStorage
 * in step with it. loadChannels fills the map from storage, while addChannel and removeChannel
 * change the map and storage together. Each channel gets the storage attached before it goes into
 * the map. Lookups try the name key first, then scan nicks.
 */
package com.dalleren.herochat;

import com.caltevik.herochat.api.ChannelStorage;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** The channels by lower-case name, so they list sorted by name. */
public class ChannelManager {
    private static final String STANDARD_FORMAT = "{color}[{nick}] &f{sender}{color}: {msg}";

    /**
     * ConcurrentSkipListMap keeps its keys sorted, so getChannels lists channels in name order,
     * and it allows reads while channels are added or removed.
     */
    private final Map<String, Channel> channels = new ConcurrentSkipListMap<>();
    private final ChannelStorage storage;
    private final String defaultChannelName;
    private final String conversationFormat;

    public ChannelManager(ChannelStorage storage, String defaultChannelName, String conversationFormat) {
        this.storage = storage;
        this.defaultChannelName = defaultChannelName;
        this.conversationFormat = conversationFormat;
    }

    public void loadChannels() {
        for (Channel channel : storage.loadChannels()) {
            channel.attachStorage(storage);
            channels.put(key(channel.getName()), channel);
        }
    }

    public List<Channel> getChannels() {
        // A copy, so later adds and removes leave the returned list unchanged.
        return List.copyOf(channels.values());
    }

    /** By name first, then by nick; case-insensitive, null for null or unknown. */
    public Channel getChannel(String name) {
        if (name == null) {
            return null;
        }
        Channel channel = channels.get(key(name));
        if (channel != null) {
            return channel;
        }
        // A linear scan in name order, so when two channels share a nick, the one whose name sorts
        // first wins.
        for (Channel candidate : channels.values()) {
            if (name.equalsIgnoreCase(candidate.getNick())) {
                return candidate;
            }
        }
        return null;
    }

    public boolean hasChannel(String name) {
        return getChannel(name) != null;
    }

    public Channel getDefaultChannel() {
        // Null when no channel's name or nick matches the configured default.
        return getChannel(defaultChannelName);
    }

    public String getConversationFormat() {
        return conversationFormat;
    }

    /** What a channel format of "{default}" stands for. */
    public static String getStandardFormat() {
        return STANDARD_FORMAT;
    }

    public void addChannel(Channel channel) {
        channel.attachStorage(storage);
        channels.put(key(channel.getName()), channel);
        storage.addChannel(channel);
    }

    public void removeChannel(Channel channel) {
        // Each member leaves silently with flagUpdate set while the channel is still in the map.
        for (Chatter member : channel.getMembers()) {
            member.removeChannel(channel, false, true);
        }
        channels.remove(key(channel.getName()));
        storage.removeChannel(channel);
    }

    public ChannelStorage getStorage() {
        return storage;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
