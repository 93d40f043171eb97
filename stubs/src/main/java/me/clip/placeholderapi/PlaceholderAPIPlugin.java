// Stand-in for the PlaceholderAPI plug-in: holds the registered expansions while enabled.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import standin.server.StandInPlugin;

public final class PlaceholderAPIPlugin extends StandInPlugin {
    private static volatile PlaceholderAPIPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PlaceholderAPIPlugin() {
        super("PlaceholderAPI");
        instance = this;
    }

    public static PlaceholderAPIPlugin getInstance() { return instance; }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    /** Registers the expansion, replacing one with the same identifier. */
    public boolean register(PlaceholderExpansion expansion) {
        if (!isEnabled()) return false;
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    @Override
    protected void disable() {
        expansions.clear();
    }
}
