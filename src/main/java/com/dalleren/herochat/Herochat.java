/*
 * Starts the chat plug-in on enable and keeps each part it builds in a static field that other
 * classes read through the static getters. Startup runs in a fixed order: config and message texts
 * first, then channels, then YAML or MySQL chatter storage, then the identity service for account
 * or profile scope, then listeners, the vanish poll, the network bridge and the commands. Bad
 * storage settings or a failed profile bootstrap disable the plug-in and return early, so the
 * later fields stay null. On disable, the bridge, chatters, database and channel storage are
 * flushed or closed.
 */
package com.dalleren.herochat;

import com.caltevik.herochat.network.NetworkIdentityScope;
import com.dalleren.herochat.command.BrigadierCommandRegistrar;
import com.dalleren.herochat.command.CommandHandler;
import com.dalleren.herochat.command.commands.AfkCommand;
import com.dalleren.herochat.command.commands.BanCommand;
import com.dalleren.herochat.command.commands.CreateCommand;
import com.dalleren.herochat.command.commands.EmoteCommand;
import com.dalleren.herochat.command.commands.FocusCommand;
import com.dalleren.herochat.command.commands.HelpCommand;
import com.dalleren.herochat.command.commands.IgnoreCommand;
import com.dalleren.herochat.command.commands.IgnorePmCommand;
import com.dalleren.herochat.command.commands.InfoCommand;
import com.dalleren.herochat.command.commands.JoinCommand;
import com.dalleren.herochat.command.commands.KickCommand;
import com.dalleren.herochat.command.commands.LeaveCommand;
import com.dalleren.herochat.command.commands.ListCommand;
import com.dalleren.herochat.command.commands.MentionsCommand;
import com.dalleren.herochat.command.commands.MigrateCommand;
import com.dalleren.herochat.command.commands.ModCommand;
import com.dalleren.herochat.command.commands.MsgCommand;
import com.dalleren.herochat.command.commands.MuteCommand;
import com.dalleren.herochat.command.commands.QuickMsgCommand;
import com.dalleren.herochat.command.commands.ReloadCommand;
import com.dalleren.herochat.command.commands.RemoveCommand;
import com.dalleren.herochat.command.commands.ReplyCommand;
import com.dalleren.herochat.command.commands.SaveCommand;
import com.dalleren.herochat.command.commands.SetCommand;
import com.dalleren.herochat.command.commands.WhoCommand;
import com.dalleren.herochat.identity.AccountIdentityLifecycle;
import com.dalleren.herochat.identity.IdentityLifecycle;
import com.dalleren.herochat.identity.IdentityService;
import com.dalleren.herochat.identity.OptionalModeration;
import com.dalleren.herochat.identity.PlayerIdentity;
import com.dalleren.herochat.identity.ProfileCoreBootstrap;
import com.dalleren.herochat.migration.YamlMigrationService;
import com.dalleren.herochat.persist.MySqlSettings;
import com.dalleren.herochat.placeholder.HerochatPlaceholderExpansion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: creates every part on enable and holds them for the static accessors.
 */
public class Herochat extends JavaPlugin {
    /**
     * Set first in onEnable because info, warning and severe dereference it, and severe is called
     * on the early error paths.
     */
    private static Herochat plugin;
    private static ConfigManager configManager;
    private static ChannelManager channelManager;
    private static ChatterManager chatterManager;
    private static MessageHandler messageHandler;
    private static AccountLinkManager accountLinkManager;
    private static MentionService mentionService;
    private static IdentityService identityService;
    private static YamlMigrationService migrationService;
    /**
     * Non-null only in MySQL mode after the settings parsed; cleared again on disable.
     */
    private static DatabaseChatterStorage databaseStorage;
    /**
     * Shared by every caller of getMessage; loadMessages clears and refills it, so a reload
     * replaces every text.
     */
    private static final Properties messages = new Properties();

    @Override
    public void onEnable() {
        plugin = this;
        // Bukkit writes the shipped config.yml only when the data folder has none, so an edited
        // file is kept.
        saveDefaultConfig();
        configManager = new ConfigManager(getConfig());
        loadMessages();
        mentionService = new MentionService();
        accountLinkManager = new AccountLinkManager(getDataFolder());
        // Must follow the ConfigManager above, since loadChannels reads the default channel and
        // conversation format from it.
        loadChannels();
        MySqlSettings mySqlSettings = null;
        if (configManager.isMySqlStorage()) {
            try {
                mySqlSettings = configManager.getMySqlSettings();
                databaseStorage = new DatabaseChatterStorage(configManager.getRetryCapacity(), configManager.getRetryWindow());
            } catch (IllegalArgumentException | NullPointerException invalid) {
                severe("Invalid storage settings: " + invalid.getMessage());
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            // In MySQL mode the same storage object both stores chatters and supplies the load
            // function.
            chatterManager = new ChatterManager(databaseStorage, databaseStorage::load);
        } else {
            chatterManager = new ChatterManager(new YamlChatterStorage(new File(getDataFolder(), "chatters")));
        }

        PluginManager plugins = getServer().getPluginManager();
        IdentityLifecycle lifecycle;
        // Profile scope depends on ProfileCoreBootstrap; if it throws IllegalStateException, its
        // message is logged and the plug-in disables.
        if (configManager.getIdentityScope() == NetworkIdentityScope.PROFILE) {
            ProfileCoreBootstrap.Result profileCore;
            try {
                profileCore = ProfileCoreBootstrap.create(this);
            } catch (IllegalStateException missing) {
                severe(missing.getMessage());
                plugins.disablePlugin(this);
                return;
            }
            identityService = profileCore.identities();
            lifecycle = profileCore.lifecycle();
            // Only the profile lifecycle is registered as a listener here; in both scopes the
            // lifecycle is also handed to HCPlayerListener below.
            plugins.registerEvents(profileCore.lifecycle(), this);
        } else {
            identityService = new IdentityService(NetworkIdentityScope.ACCOUNT,
                    player -> Optional.of(PlayerIdentity.minecraft(player.getUniqueId())), false);
            lifecycle = new AccountIdentityLifecycle(identityService);
        }
        // This runs after the lifecycle is chosen because the start callback passes each player
        // already online to lifecycle::storageReady.
        if (databaseStorage != null) {
            boolean profiles = configManager.getIdentityScope() == NetworkIdentityScope.PROFILE;
            databaseStorage.start(mySqlSettings, database -> {
                // The migration service exists only once this callback runs, so
                // getMigrationService returns null until the database is ready.
                migrationService = new YamlMigrationService(database, getDataFolder().toPath(), profiles);
                getServer().getOnlinePlayers().forEach(lifecycle::storageReady);
            });
        }

        // The loaded predicate tells MessageHandler whether a player's account is muted. It is
        // checked on top of channel mutes.
        messageHandler = new MessageHandler(OptionalModeration.load(getServer().getServicesManager(),
                getClass().getClassLoader()));
        plugins.registerEvents(new HCPlayerListener(this, lifecycle), this);
        plugins.registerEvents(new MentionAutocompleteListener(), this);
        // Bukkit timers count in ticks: the first run is after 20 ticks and it repeats every 20,
        // which is once a second at the normal tick rate.
        getServer().getScheduler().runTaskTimer(this, new VanishPresenceMonitor(), 20L, 20L);
        NetworkBridgeManager.initialize(configManager);

        CommandHandler commandHandler = new CommandHandler();
        commandHandler.addCommand(new AfkCommand());
        commandHandler.addCommand(new BanCommand());
        commandHandler.addCommand(new CreateCommand());
        commandHandler.addCommand(new EmoteCommand());
        commandHandler.addCommand(new FocusCommand());
        commandHandler.addCommand(new HelpCommand(commandHandler));
        commandHandler.addCommand(new IgnoreCommand());
        commandHandler.addCommand(new IgnorePmCommand());
        commandHandler.addCommand(new InfoCommand());
        commandHandler.addCommand(new JoinCommand());
        commandHandler.addCommand(new KickCommand());
        commandHandler.addCommand(new LeaveCommand());
        commandHandler.addCommand(new ListCommand());
        commandHandler.addCommand(new MentionsCommand());
        commandHandler.addCommand(new MigrateCommand());
        commandHandler.addCommand(new ModCommand());
        commandHandler.addCommand(new MsgCommand());
        commandHandler.addCommand(new MuteCommand());
        commandHandler.addCommand(new QuickMsgCommand());
        commandHandler.addCommand(new ReloadCommand());
        commandHandler.addCommand(new RemoveCommand());
        commandHandler.addCommand(new ReplyCommand());
        commandHandler.addCommand(new SaveCommand());
        commandHandler.addCommand(new SetCommand());
        commandHandler.addCommand(new WhoCommand());
        // The registrar is given the handler after every command above has been added.
        new BrigadierCommandRegistrar(this, commandHandler).registerLifecycle();

        // The placeholder expansion is registered under the identifier "herochat" only when
        // PlaceholderAPI is enabled.
        if (plugins.isPluginEnabled("PlaceholderAPI")) {
            new HerochatPlaceholderExpansion(this, "herochat").register();
        }
    }

    @Override
    public void onDisable() {
        NetworkBridgeManager.shutdown();
        // Chatters are saved before the database closes below, because in MySQL mode the chatter
        // manager writes through that storage.
        if (chatterManager != null) {
            chatterManager.save();
        }
        if (databaseStorage != null) {
            databaseStorage.close();
            // Both are nulled together, so getMigrationService returns null and the next enable
            // starts from no database.
            databaseStorage = null;
            migrationService = null;
        }
        if (channelManager != null) {
            // Writes channel changes that were flagged with the storage.
            channelManager.getStorage().update();
        }
    }

    /** Re-reads config.yml, the message texts and the channel files; ReloadCommand rejoins chatters. */
    public void reload() {
        reloadConfig();
        // Only config, texts and channels are rebuilt; chatter storage, identity scope and the
        // bridge keep what onEnable chose.
        configManager = new ConfigManager(getConfig());
        loadMessages();
        // This creates new channel objects, which is why hasChannelPermission compares channels by
        // name.
        loadChannels();
    }

    /** Loads the channels, writing the shipped default channel when the folder holds none. */
    void loadChannels() {
        File folder = new File(getDataFolder(), "channels");
        // File.list returns null when the folder does not exist, so a missing folder and an empty
        // one both get the default channel.
        String[] files = folder.list();
        if (files == null || files.length == 0) {
            // saveResource with false does not overwrite, and it creates the channels folder when
            // needed.
            saveResource("channels/Global.yml", false);
        }
        channelManager = new ChannelManager(new YamlChannelStorage(folder), configManager.getDefaultChannel(),
                configManager.getConversationFormat());
        channelManager.loadChannels();
    }

    /** Reads the message texts: the shipped ones, overridden by the data folder's copy. */
    void loadMessages() {
        // Clearing first stops keys that were deleted from the file from surviving a reload.
        messages.clear();
        File file = new File(getDataFolder(), "messages.properties");
        if (!file.exists()) {
            saveResource("messages.properties", false);
        }
        try (InputStream shipped = getResource("messages.properties");
             Reader local = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // The shipped texts load first and the local file second, so a key in both takes the
            // local value. A key only in the shipped file, such as a newly added one, still
            // resolves.
            messages.load(new InputStreamReader(shipped, StandardCharsets.UTF_8));
            messages.load(local);
        } catch (IOException exception) {
            severe("Could not read messages.properties: " + exception.getMessage());
        }
    }

    public boolean isBungeeEnabled() {
        // Reports the cross-server config setting.
        return configManager.isCrossServer();
    }

    public static Herochat getPlugin() {
        return plugin;
    }

    public static ConfigManager getConfigManager() {
        return configManager;
    }

    public static ChannelManager getChannelManager() {
        return channelManager;
    }

    public static ChatterManager getChatterManager() {
        return chatterManager;
    }

    public static MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public static AccountLinkManager getAccountLinkManager() {
        return accountLinkManager;
    }

    public static MentionService getMentionService() {
        return mentionService;
    }

    public static IdentityService getIdentityService() {
        return identityService;
    }

    /** Null unless storage.type is mysql and the database storage is healthy. */
    public static YamlMigrationService getMigrationService() {
        // migrationService is only set once databaseStorage exists, and both are cleared together,
        // so the health check is reached only with storage present. Health is read anew on each
        // call.
        return migrationService != null && databaseStorage.isHealthy() ? migrationService : null;
    }

    public static String getMessage(String key) throws MessageNotFoundException {
        // A key that is absent from both the shipped and the local texts throws a checked
        // exception instead of returning null.
        String message = messages.getProperty(key);
        if (message == null) {
            throw new MessageNotFoundException("Message not found: " + key);
        }
        return message;
    }

    /**
     * The default channel grants its public permissions to everyone; any other grant is the node
     * herochat.&lt;permission&gt;.&lt;channel&gt;, or herochat.&lt;permission&gt;.* for every channel.
     */
    public static boolean hasChannelPermission(CommandSender sender, Channel channel, Chatter.Permission permission) {
        // By name: a reload builds new channel objects while commands may hold the old ones.
        Channel defaultChannel = channelManager.getDefaultChannel();
        // Public permissions on the default channel are granted without checking any node.
        if (defaultChannel != null && defaultChannel.getName().equalsIgnoreCase(channel.getName())
                && PublicDefaultChannelPolicy.permissions().contains(permission)) {
            return true;
        }
        String node = "herochat." + permission.node() + ".";
        // For a channel named "Trade", the channel node is the permission's prefix followed by
        // "trade". The lower-casing matches mixed-case names to lower-case nodes.
        String channelNode = node + channel.getName().toLowerCase(Locale.ROOT);
        if (permission == Chatter.Permission.FORCE_JOIN || permission == Chatter.Permission.FORCE_LEAVE) {
            // Forced joins and leaves follow only an explicit grant, never an operator's blanket access.
            return sender.isPermissionSet(channelNode) && sender.hasPermission(channelNode)
                    || sender.isPermissionSet(node + "*") && sender.hasPermission(node + "*");
        }
        // Plain hasPermission also counts permission defaults, such as grants given to operators,
        // unlike the forced branch above.
        return sender.hasPermission(channelNode) || sender.hasPermission(node + "*");
    }

    public static boolean isDebugMode() {
        // Returns false until onEnable has created the ConfigManager.
        return configManager != null && configManager.isDebug();
    }

    public static void info(String message) {
        // Throws if called before onEnable sets plugin.
        plugin.getLogger().info(message);
    }

    public static void warning(String message) {
        plugin.getLogger().warning(message);
    }

    public static void severe(String message) {
        plugin.getLogger().severe(message);
    }
}
