// Stand-in host: the LuckPerms plug-in's service (the API itself is LuckPerms' real one), built from
// proxies that answer only what the plug-in calls: a user's primary group and name-color meta, and
// groups with their display names. Anything else throws UnsupportedOperationException.
package standin.server;

import java.lang.reflect.Proxy;
import java.util.UUID;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.platform.PlayerAdapter;
import org.bukkit.entity.Player;

final class LuckPermsStandIn {
    /** A group as the stand-in knows it; nameColor is the "name-color" meta its members inherit. */
    record GroupInfo(String name, String displayName, String nameColor) {}

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    private LuckPermsStandIn() {}

    static LuckPerms create(StandInServer server) {
        return proxy(LuckPerms.class, (method, args) -> switch (method) {
            case "getPlayerAdapter" -> proxy(PlayerAdapter.class, (m, a) -> only(m, "getUser", () -> user(server, ((Player) a[0]).getUniqueId())));
            case "getGroupManager" -> proxy(GroupManager.class, (m, a) -> only(m, "getGroup", () -> group(server.groups.get(((String) a[0]).toLowerCase()))));
            default -> throw unsupported(method);
        });
    }

    private static User user(StandInServer server, UUID id) {
        return proxy(User.class, (method, args) -> switch (method) {
            case "getPrimaryGroup" -> server.primaryGroups.getOrDefault(id, "default");
            case "getCachedData" -> proxy(CachedDataManager.class, (m, a) -> only(m, "getMetaData", () -> proxy(CachedMetaData.class,
                    (m2, a2) -> only(m2, "getMetaValue", () -> {
                        // Only the primary group's name-color is read; LuckPerms also looks at the
                        // user's own meta and every inherited group.
                        GroupInfo group = server.groups.get(server.primaryGroups.getOrDefault(id, "default"));
                        return "name-color".equals(a2[0]) && group != null ? group.nameColor() : null;
                    }))));
            default -> throw unsupported(method);
        });
    }

    private static Group group(GroupInfo info) {
        return info == null ? null : proxy(Group.class, (method, args) -> switch (method) {
            case "getName" -> info.name();
            case "getDisplayName" -> info.displayName();
            default -> throw unsupported(method);
        });
    }

    private static Object only(String method, String answered, java.util.function.Supplier<Object> answer) {
        if (!method.equals(answered)) throw unsupported(method);
        return answer.get();
    }

    private static UnsupportedOperationException unsupported(String method) {
        return new UnsupportedOperationException("The LuckPerms stand-in does not answer " + method);
    }

    /**
     * Every call, including toString, equals and hashCode, reaches the answer, so those throw
     * UnsupportedOperationException too, unlike real LuckPerms objects.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(LuckPermsStandIn.class.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answer.answer(method.getName(), args)));
    }
}
