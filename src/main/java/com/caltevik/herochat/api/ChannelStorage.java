/*
 * Contract for storing channels: load one by name or all, add, remove, and flag or run updates.
 */
package com.caltevik.herochat.api;

import com.dalleren.herochat.Channel;

import java.util.Set;

public interface ChannelStorage {

    Channel load(String name);

    Set<Channel> loadChannels();

    void addChannel(Channel channel);

    void removeChannel(Channel channel);

    void flagUpdate(Channel channel);

    void update(Channel channel);

    void update();
}
