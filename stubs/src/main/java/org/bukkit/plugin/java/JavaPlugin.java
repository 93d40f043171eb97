// Stand-in for the Bukkit/Paper API: base class of a plug-in's main class. The stand-in host
// creates it through JavaPluginLoader, which hands over server, description and data folder.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    record Init(Server server, PluginDescriptionFile description, File dataFolder, LifecycleEventManager<Plugin> lifecycle) {}
    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File configFile;
    private final Logger logger;
    private final LifecycleEventManager<Plugin> lifecycle;
    private FileConfiguration config;
    boolean enabled;

    protected JavaPlugin() {
        Init init = PENDING.get();
        // Bukkit instead requires a PluginClassLoader; here JavaPluginLoader.create must have set
        // PENDING on this thread.
        if (init == null) throw new IllegalStateException("JavaPlugin requires the stand-in server's plug-in loader");
        server = init.server();
        description = init.description();
        dataFolder = init.dataFolder();
        lifecycle = init.lifecycle();
        configFile = new File(dataFolder, "config.yml");
        // A plain named logger; Bukkit's PluginLogger also prefixes each message with the
        // plug-in's name.
        logger = Logger.getLogger(description.getName());
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return description.getName(); }
    public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final boolean isEnabled() { return enabled; }
    public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        File out = new File(dataFolder, resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public InputStream getResource(String filename) {
        ClassLoader loader = getClass().getClassLoader();
        URL url = loader instanceof URLClassLoader own ? own.findResource(filename) : loader.getResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
