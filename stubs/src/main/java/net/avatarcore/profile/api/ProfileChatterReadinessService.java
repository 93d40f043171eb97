// Stand-in for the AvatarCore-ProfileCore API: a chat plug-in tells whether a profile's chat is ready.
package net.avatarcore.profile.api;

@FunctionalInterface
public interface ProfileChatterReadinessService {
    boolean isReady(ProfileContext context);
}
