// Stand-in for the Bukkit API: a configuration section kept in memory, read and written by dotted
// paths; values missing here fall back to the defaults at the same path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemorySection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected MemorySection defaults;

    private Object defaultFor(String path) {
        return defaults == null ? null : defaults.get(path);
    }

    /** The section that holds the last key of the path, or null when it is missing and create is false. */
    private MemorySection holder(String dotted, boolean create) {
        MemorySection section = this;
        // The separator is always a dot, whereas Bukkit reads it from the configuration options.
        String[] keys = dotted.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (child instanceof MemorySection next) section = next;
            else if (create) section = section.createSection(keys[i]);
            else return null;
        }
        return section;
    }

    private static String last(String dotted) { return dotted.substring(dotted.lastIndexOf('.') + 1); }

    private MemorySection createSection(String key) {
        MemorySection child = new MemorySection();
        map.put(key, child);
        return child;
    }

    public boolean contains(String path) { return get(path) != null; }
    private Object get(String path) { return get(path, defaultFor(path)); }

    private Object get(String path, Object def) {
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(last(path));
        return value == null ? def : value;
    }

    public void set(String path, Object value) {
        // Missing sections are created even when value is null, where Bukkit returns without
        // creating them.
        MemorySection section = holder(path, true);
        if (value == null) section.map.remove(last(path));
        else if (value instanceof Map<?, ?> values) {
            // A map is unpacked into a nested section here; Bukkit's set stores the map itself as
            // the value.
            MemorySection child = section.createSection(last(path));
            values.forEach((key, item) -> child.set(String.valueOf(key), item));
        } else section.map.put(last(path), value);
    }

    public String getString(String path) {
        Object def = defaultFor(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path) { return getBoolean(path, defaultFor(path) instanceof Boolean def && def); }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean value ? value : def; }
    public int getInt(String path, int def) { return get(path, def) instanceof Number value ? value.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number value ? value.longValue() : def; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number value ? value.doubleValue() : def; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    /** Plain nested maps of this section, as YAML writes them. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> plain = new LinkedHashMap<>();
        map.forEach((key, value) -> plain.put(key, value instanceof MemorySection child ? child.toPlainMap() : value));
        return plain;
    }
}
