/*
 * Builds a mute check against a moderation service that is found only by reflection through the
 * given class loader. If the class or a registered service is missing, the check always answers
 * false. If the service lacks isMuted(UUID), load fails immediately.
 */
package com.dalleren.herochat.identity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.plugin.ServicesManager;

/** Reflection boundary that preserves optional AvatarCore-Moderation integration without a compile dependency. */
public final class OptionalModeration {

    private OptionalModeration() {
    }

    public static Predicate<UUID> load(ServicesManager services, ClassLoader loader) {
        Class<?> type;
        try {
            // Loads without initializing, so probing for the class runs no static code.
            type = Class.forName("net.avatarcore.moderation.common.ModerationService", false, loader);
        } catch (ClassNotFoundException absent) {
            return ignored -> false;
        }
        Object service = services.load(type);
        if (service == null) return ignored -> false;
        Method isMuted;
        try {
            isMuted = type.getMethod("isMuted", UUID.class);
        } catch (NoSuchMethodException incompatible) {
            throw new IllegalStateException("The installed AvatarCore moderation API is incompatible", incompatible);
        }
        return account -> {
            try {
                // Only a Boolean true counts as muted; a failed call is rethrown as
                // IllegalStateException.
                return Boolean.TRUE.equals(isMuted.invoke(service, account));
            } catch (IllegalAccessException | InvocationTargetException failure) {
                throw new IllegalStateException("AvatarCore moderation lookup failed", failure);
            }
        };
    }
}
