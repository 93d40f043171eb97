// Stand-in for the Bukkit API: what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name, version, main;
    private final List<String> authors;

    public PluginDescriptionFile(Reader reader) {
        Map<?, ?> map = new Yaml().load(reader);
        // Missing keys become "null" here; Bukkit throws InvalidDescriptionException for missing
        // name, version or main.
        name = String.valueOf(map.get("name"));
        version = String.valueOf(map.get("version"));
        main = String.valueOf(map.get("main"));
        authors = map.get("authors") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getAuthors() { return authors; }
    public String getFullName() { return name + " v" + version; }
}
