/*
 * Builds the permission set for public default channels. Each call returns a new mutable EnumSet,
 * so callers may change it freely.
 */
package com.dalleren.herochat;

import java.util.EnumSet;
import java.util.Set;

final class PublicDefaultChannelPolicy {
    private PublicDefaultChannelPolicy() {
    }

    static Set<Chatter.Permission> permissions() {
        return EnumSet.of(
            Chatter.Permission.JOIN,
            Chatter.Permission.LEAVE,
            Chatter.Permission.SPEAK,
            Chatter.Permission.FOCUS,
            Chatter.Permission.AUTOJOIN
        );
    }
}
