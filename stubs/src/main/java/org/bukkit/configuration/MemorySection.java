// Stand-in for the Bukkit API: a configuration section kept in memory; values missing here fall
// back to the root's defaults at the same full path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;
    private final MemorySection root;
    private final String path;

    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    private MemorySection(MemorySection root, String path) {
        this.root = root;
        this.path = path;
    }

    private Object defaultFor(String relative) {
        return root.defaults == null ? null : root.defaults.get(path.isEmpty() ? relative : path + "." + relative);
    }

    /** The section that holds the last key of the path, or null when it is missing and create is false. */
    private MemorySection holder(String dotted, boolean create) {
        MemorySection section = this;
        String[] keys = dotted.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (child instanceof MemorySection next) section = next;
            else if (create) section = (MemorySection) section.createSection(keys[i]);
            else return null;
        }
        return section;
    }

    private static String last(String dotted) { return dotted.substring(dotted.lastIndexOf('.') + 1); }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child) child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
        });
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    @Override public Object get(String path) { return get(path, defaultFor(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(last(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = holder(path, true);
        if (value == null) section.map.remove(last(path));
        else if (value instanceof Map<?, ?> values) {
            ConfigurationSection child = section.createSection(last(path));
            values.forEach((key, item) -> child.set(String.valueOf(key), item));
        } else section.map.put(last(path), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = holder(path, true);
        String key = last(path);
        MemorySection child = new MemorySection(root, section.path.isEmpty() ? key : section.path + "." + key);
        section.map.put(key, child);
        return child;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return defaultFor(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String getString(String path) {
        Object def = defaultFor(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override public boolean getBoolean(String path) { return getBoolean(path, defaultFor(path) instanceof Boolean def && def); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override public int getInt(String path) { return getInt(path, defaultFor(path) instanceof Number def ? def.intValue() : 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number value ? value.intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, defaultFor(path) instanceof Number def ? def.longValue() : 0L); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number value ? value.longValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, defaultFor(path) instanceof Number def ? def.doubleValue() : 0.0); }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number value ? value.doubleValue() : def; }

    @Override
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
