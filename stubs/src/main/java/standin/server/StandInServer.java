// Stand-in host: the stand-in for a Paper server. It runs a main thread with a tick loop, loads
// plug-ins (from a jar in their own class loader, or for tests from the class path), dispatches
// events, commands and plugin messages, stands in for LuckPerms, PlaceholderAPI and the AvatarCore
// plug-ins, and offers the actions the console and tests drive it with. Everything it prints goes
// to a PrintStream and into a list tests can read.
package standin.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.avatarcore.identity.api.IdentityService;
import net.avatarcore.identity.model.CharacterIdentity;
import net.avatarcore.moderation.common.ModerationService;
import net.avatarcore.profile.api.ProfileChatterReadinessService;
import net.avatarcore.profile.api.ProfileContext;
import net.avatarcore.profile.api.ProfileService;
import net.avatarcore.profile.api.event.ProfileActivatedEvent;
import net.avatarcore.profile.api.event.ProfileUnloadedEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.luckperms.api.LuckPerms;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerChatTabCompleteEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager, ServicesManager, Messenger {
    /** The stand-in plug-ins, in the order they are enabled. */
    public static final List<String> STAND_INS = List.of("LuckPerms", "PlaceholderAPI", "AvatarCore-ProfileCore", "AvatarCore-Identity", "AvatarCore-Moderation");
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().character(ChatColor.COLOR_CHAR)
            .hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private final Path folder;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    final Logger logger = Logger.getLogger("Server");
    private final Handler logHandler = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            String name = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "Server" : record.getLoggerName();
            StringBuilder line = new StringBuilder("[" + name + "] " + record.getLevel() + ": " + formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append('\n').append(trace.toString().stripTrailing());
            }
            print(line.toString());
        }

        @Override public void flush() {}
        @Override public void close() {}
    };
    private Handler[] savedHandlers;
    private volatile boolean running = true;
    final TickScheduler scheduler;
    private final StandInPlugin self = new StandInPlugin("StandIn");
    private final ConsoleCommandSender console = new ConsoleSender();

    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    final Map<UUID, Map<String, Map<Plugin, MetadataValue>>> metadata = new ConcurrentHashMap<>();
    final Map<UUID, Set<UUID>> hidden = new ConcurrentHashMap<>();

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}
    private record Service(Class<?> type, Object provider, Plugin plugin) {}
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}
    private record StandInWorld(String name) implements World {
        @Override public String getName() { return name; }
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Plugin> loadOrder = new CopyOnWriteArrayList<>();
    private volatile List<Registration> registrations = List.of();
    private final List<Service> services = new CopyOnWriteArrayList<>();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private final Set<Map.Entry<Plugin, String>> outgoing = ConcurrentHashMap.newKeySet();
    private final List<Map.Entry<Plugin, LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>>> commandHandlers = new CopyOnWriteArrayList<>();
    private volatile CommandRegistrar commands = new CommandRegistrar();

    // State of the stand-in plug-ins.
    final Map<UUID, String> primaryGroups = new ConcurrentHashMap<>();
    /**
     * The "default" group exists from the start with no display name or colour, as LuckPerms
     * always has a default group.
     */
    final Map<String, LuckPermsStandIn.GroupInfo> groups = new ConcurrentHashMap<>(Map.of("default", new LuckPermsStandIn.GroupInfo("default", null, null)));
    private final Map<String, TableExpansion> tables = new ConcurrentHashMap<>();
    private final Map<UUID, ProfileContext> profiles = new ConcurrentHashMap<>();
    private final Map<UUID, ProfileContext> activated = new ConcurrentHashMap<>();
    private final Map<UUID, CharacterIdentity> identities = new ConcurrentHashMap<>();
    private final Set<UUID> muted = ConcurrentHashMap.newKeySet();

    private StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // The root logger's handlers are removed and kept in savedHandlers, so all log output goes
        // to logHandler and into output(). stop() puts the saved handlers back.
        Logger root = Logger.getLogger("");
        savedHandlers = root.getHandlers();
        for (Handler handler : savedHandlers) root.removeHandler(handler);
        root.addHandler(logHandler);
        scheduler = new TickScheduler(this);
    }

    /** Starts a server in the folder, printing to out, with the named stand-in plug-ins enabled. */
    public static StandInServer start(Path folder, List<String> standIns, PrintStream out) {
        for (String name : standIns) {
            if (!STAND_INS.contains(name)) throw new IllegalArgumentException("Unknown stand-in plug-in " + name + "; known: " + STAND_INS);
        }
        // Only one server is current at a time. Starting a new one stops the previous server
        // first, which also restores the log handlers it replaced.
        if (Bukkit.getServer() instanceof StandInServer previous) previous.stop();
        try {
            Files.createDirectories(folder.resolve("plugins"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + folder, e);
        }
        StandInServer server = new StandInServer(folder, out);
        Bukkit.setServer(server);
        server.scheduler.call(() -> {
            for (String name : STAND_INS) {
                if (standIns.contains(name)) server.enable(server.standIn(name));
            }
            return null;
        });
        return server;
    }

    // ---------------------------------------------------------------- output

    /** Prints a line and keeps it for output(). */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
            out.println(line);
        }
    }

    /** The lines printed so far (multi-line messages and stack traces are one entry each). */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
    }

    static String render(Component message) {
        return MiniMessage.miniMessage().serialize(message);
    }

    static String textOrBase64(byte[] bytes) {
        try {
            String text = UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            if (text.chars().noneMatch(c -> c < 0x20 && c != '\n' && c != '\r' && c != '\t')) return text;
        } catch (CharacterCodingException ignored) {
            // not text
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    private final class ConsoleSender implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { sendMessage(LEGACY.deserialize(message)); }
        @Override public void sendMessage(Component message) { print("[console] " + render(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isPermissionSet(String name) { return false; }
    }

    // ---------------------------------------------------------------- plug-ins

    /** Loads, enables and registers the commands of the plug-in whose plugin.yml is on the class path (for tests). */
    public JavaPlugin loadPluginFromClasspath() throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL description = loader.getResource("plugin.yml");
        if (description == null) throw new IllegalArgumentException("No plugin.yml on the class path");
        return load(description, loader);
    }

    /** Loads, enables and registers the commands of the plug-in jar, in its own class loader. */
    public JavaPlugin loadPlugin(Path jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader());
        URL description = loader.findResource("plugin.yml");
        if (description == null) throw new IllegalArgumentException(jar + " has no plugin.yml");
        return load(description, loader);
    }

    private JavaPlugin load(URL descriptionFile, ClassLoader loader) throws IOException {
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(descriptionFile.openStream(), UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        JavaPlugin plugin = scheduler.call(() -> {
            Lifecycle lifecycle = new Lifecycle();
            JavaPlugin[] created = new JavaPlugin[1];
            runIn(loader, () -> {
                Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
                created[0] = JavaPluginLoader.create(main, this, description, folder.resolve("plugins").resolve(description.getName()).toFile(), lifecycle);
                lifecycle.owner = created[0];
                created[0].getLogger().info("Loading " + description.getFullName());
            });
            enable(created[0]);
            return created[0];
        });
        fireCommands();
        scheduler.waitTicks(1);
        return plugin;
    }

    private StandInPlugin standIn(String name) {
        return switch (name) {
            case "LuckPerms" -> serving(name, LuckPerms.class, LuckPermsStandIn.create(this));
            case "PlaceholderAPI" -> new PlaceholderAPIPlugin();
            case "AvatarCore-ProfileCore" -> serving(name, ProfileService.class, player -> Optional.ofNullable(profiles.get(player.getUniqueId())));
            case "AvatarCore-Identity" -> serving(name, IdentityService.class, player -> Optional.ofNullable(identities.get(player.getUniqueId())));
            default -> serving(name, ModerationService.class, muted::contains);
        };
    }

    private <T> StandInPlugin serving(String name, Class<T> type, T provider) {
        return new StandInPlugin(name) {
            @Override protected void enable() { StandInServer.this.register(type, provider, this, ServicePriority.Normal); }
        };
    }

    private void enable(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        loadOrder.add(plugin);
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            runAs(plugin, () -> setEnabled(plugin, true));
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", unwrap(e));
            disablePlugin(plugin);
        }
    }

    private static void setEnabled(Plugin plugin, boolean enabled) {
        if (plugin instanceof JavaPlugin java) JavaPluginLoader.setEnabled(java, enabled);
        else ((StandInPlugin) plugin).setEnabled(enabled);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        scheduler.call(() -> {
            if (!plugin.isEnabled()) return null;
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                runAs(plugin, () -> setEnabled(plugin, false));
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), unwrap(e));
            }
            scheduler.cancelTasks(plugin);
            unregisterAll(plugin);
            registrations = registrations.stream().filter(registration -> registration.plugin() != plugin).toList();
            incoming.removeIf(registration -> registration.plugin() == plugin);
            outgoing.removeIf(registration -> registration.getKey() == plugin);
            return null;
        });
    }

    @Override public boolean isPluginEnabled(String name) { return plugins.get(name) != null && plugins.get(name).isEnabled(); }

    private final class Lifecycle implements LifecycleEventManager<Plugin> {
        Plugin owner;

        @Override
        @SuppressWarnings("unchecked")
        public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, E> type, LifecycleEventHandler<? super E> handler) {
            // Handlers for any lifecycle event type other than COMMANDS are dropped without ever
            // running, unlike Paper, which calls them when their event fires. COMMANDS handlers
            // are not run here either; they are kept and run by fireCommands after the plug-in is
            // enabled.
            if (type == LifecycleEvents.COMMANDS) {
                commandHandlers.add(Map.entry(owner, (LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) (LifecycleEventHandler<?>) handler));
            }
        }
    }

    /** Fires the COMMANDS lifecycle event: every enabled plug-in's handlers build a fresh command tree. */
    private void fireCommands() {
        scheduler.call(() -> {
            CommandRegistrar registrar = new CommandRegistrar();
            for (Map.Entry<Plugin, LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>> entry : commandHandlers) {
                if (!entry.getKey().isEnabled()) continue;
                registrar.current = entry.getKey();
                try {
                    runAs(entry.getKey(), () -> entry.getValue().run(() -> registrar));
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Could not register the commands of " + entry.getKey().getName(), unwrap(e));
                }
            }
            commands = registrar;
            return null;
        });
    }

    interface Body {
        void run() throws Exception;
    }

    /** Runs plug-in code with the plug-in's class loader as the thread's context class loader. */
    void runAs(Plugin plugin, Body body) throws Exception {
        runIn(plugin == null ? StandInServer.class.getClassLoader() : plugin.getClass().getClassLoader(), body);
    }

    private static void runIn(ClassLoader loader, Body body) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            body.run();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static Throwable unwrap(Throwable e) {
        return e instanceof InvocationTargetException invocation && invocation.getCause() != null ? invocation.getCause() : e;
    }

    // ---------------------------------------------------------------- events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here. This stub throws IllegalStateException
        // with the same message instead.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Registration> added = new ArrayList<>();
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // A method marked as a handler but with the wrong signature is skipped silently here,
            // unlike Bukkit, which logs an error for it.
            if (handler == null || method.isBridge() || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            added.add(new Registration(plugin, listener, method, method.getParameterTypes()[0], handler.priority(), handler.ignoreCancelled()));
        }
        synchronized (this) {
            List<Registration> all = new ArrayList<>(registrations);
            all.addAll(added);
            all.sort(Comparator.comparing(Registration::priority));
            registrations = List.copyOf(all);
        }
    }

    /** An event must be called on the thread its kind asks for. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered " + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        // Unlike Bukkit, each call is also printed as an "[event]" line. The actions further down
        // pass their own events to fire directly, so those events are not printed.
        print("[event] " + event.getClass().getSimpleName());
        fire(event);
    }

    /** Passes the event to the handlers, by priority. */
    private void fire(Event event) {
        for (Registration registration : registrations) {
            if (!registration.type().isInstance(event)) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                runAs(registration.plugin(), () -> registration.method().invoke(registration.listener(), event));
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + registration.plugin().getDescription().getFullName(), unwrap(e));
            }
        }
    }

    // ---------------------------------------------------------------- services and plugin messages

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The priority argument is ignored and providers stay in registration order, so load gives
        // the first one registered for the type, unlike Bukkit, which orders the providers of a
        // service by priority and gives the highest.
        services.add(new Service(service, provider, plugin));
    }

    /** The first provider registered (every priority is Normal). */
    @Override
    public <T> T load(Class<T> service) {
        Service entry = provider(service);
        return entry == null ? null : service.cast(entry.provider());
    }

    private Service provider(Class<?> service) {
        return services.stream().filter(candidate -> candidate.type() == service).findFirst().orElse(null);
    }

    @Override public void unregisterAll(Plugin plugin) { services.removeIf(service -> service.plugin() == plugin); }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    /**
     * No channel name is checked here, unlike Bukkit's messenger, which rejects malformed or
     * reserved channel names when they are registered.
     */
    @Override public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(Map.entry(plugin, channel)); }
    @Override public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.remove(Map.entry(plugin, channel)); }
    boolean isOutgoing(Plugin plugin, String channel) { return outgoing.contains(Map.entry(plugin, channel)); }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.removeIf(registration -> registration.plugin() == plugin && registration.channel().equals(channel));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(registration -> registration.plugin() == plugin && registration.channel().equals(channel) && registration.listener() == listener);
    }

    // ---------------------------------------------------------------- Server

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = getPlayer(id);
        if (player != null) return player;
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return names.get(id); }
            @Override public boolean isOnline() { return StandInServer.this.getPlayer(id) != null; }
        };
    }

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public Messenger getMessenger() { return this; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == scheduler.thread; }
    @Override public void broadcastMessage(String message) { broadcast(LEGACY.deserialize(message)); }

    private void broadcast(Component message) {
        // Every online player gets the message, with no check of the broadcast permission that
        // Bukkit's broadcastMessage applies to each recipient.
        getOnlinePlayers().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Called off the main thread, this stub hops to the main thread and waits for the result,
        // unlike Spigot and Paper, which refuse a command dispatched asynchronously. Only the
        // console's dispatches are printed.
        if (sender == console) print("[dispatch] " + commandLine);
        return scheduler.call(() -> execute(sender, commandLine));
    }

    private boolean execute(CommandSender sender, String line) {
        CommandRegistrar registrar = commands;
        try {
            runAs(registrar.owners.get(label(line)), () -> registrar.dispatcher.execute(line, () -> sender));
            return true;
        } catch (CommandSyntaxException e) {
            sender.sendMessage(e.getMessage());
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Command exception: /" + line, unwrap(e));
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return false;
    }

    private static String label(String line) {
        return line.stripLeading().split(" ", 2)[0].toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- actions (console and tests)

    /** The offline-mode UUID of a player name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? console : online(name);
    }

    private World world(String name) {
        // A world is created the first time its name is used and reused for every later use of
        // that name, so two players sent to "nether" share one World object.
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    /** Runs the work on the main thread, then lets one tick pass so runTask callbacks run. */
    private <T> T act(Callable<T> work) {
        T result = scheduler.call(work);
        scheduler.waitTicks(1);
        return result;
    }

    private void actVoid(Runnable work) {
        act(() -> {
            work.run();
            return null;
        });
    }

    public StandInPlayer join(String name) {
        return act(() -> {
            if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
            UUID id = offlineId(name);
            // Each joining player starts at 0, 64, 0 in a world named "world", with no saved
            // position or spawn lookup.
            StandInPlayer player = new StandInPlayer(this, name, id, new Location(world("world"), 0, 64, 0));
            synchronized (online) {
                online.put(id, player);
            }
            names.put(id, name);
            PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
            fire(event);
            if (event.joinMessage() != null) broadcast(event.joinMessage());
            return player;
        });
    }

    /** The player leaves; the stand-in ProfileCore and Identity drop the player's active profile without an event. */
    public void quit(String name) {
        actVoid(() -> {
            StandInPlayer player = online(name);
            PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(name + " left the game", NamedTextColor.YELLOW));
            fire(event);
            synchronized (online) {
                online.remove(player.getUniqueId());
            }
            player.online = false;
            // Unlike the unload action, no ProfileUnloadedEvent is fired here. The activated map
            // keeps the profile, so ready still sees it after the player quits.
            profiles.remove(player.getUniqueId());
            identities.remove(player.getUniqueId());
            if (event.quitMessage() != null) broadcast(event.quitMessage());
        });
    }

    /** Fires AsyncChatEvent off the main thread; when no handler cancels it, everyone gets "<name> text". */
    public void chat(String name, String text) {
        StandInPlayer player = online(name);
        scheduler.callAsync(() -> {
            AsyncChatEvent event = new AsyncChatEvent(true, player, Component.text(text));
            fire(event);
            // The event's renderer and viewer set are not consulted. Every online player and the
            // console get the same "<name> message" line, unlike Paper, which renders the chat
            // message for each viewer through the event.
            if (!event.isCancelled()) broadcast(Component.text("<" + player.getName() + "> ").append(event.message()));
            return null;
        });
        scheduler.waitTicks(1);
    }

    /** Runs a command line (without "/") as the player or "console"; a syntax error is sent to the sender. */
    public void command(String senderName, String line) {
        actVoid(() -> execute(sender(senderName), line));
    }

    /**
     * Tab completion: a buffer starting with "/" completes a command, else chat. AsyncTabCompleteEvent
     * comes first (off the main thread); when a handler marks it handled its completions are the answer,
     * else the dispatcher's suggestions, or for chat the visible player names matching the last token
     * after PlayerChatTabCompleteEvent.
     */
    public List<String> tab(String name, String buffer) {
        CommandSender sender = sender(name);
        boolean command = buffer.startsWith("/");
        List<String> completions = scheduler.callAsync(() -> {
            AsyncTabCompleteEvent event = new AsyncTabCompleteEvent(sender, buffer, command);
            fire(event);
            if (event.isCancelled()) return List.<String>of();
            if (event.isHandled()) return List.copyOf(event.getCompletions());
            return scheduler.call(() -> command ? commandCompletions(sender, buffer.substring(1))
                    : sender instanceof Player player ? chatCompletions(player, buffer) : List.<String>of());
        });
        print("[completions] " + String.join(", ", completions));
        scheduler.waitTicks(1);
        return completions;
    }

    private List<String> commandCompletions(CommandSender sender, String line) throws Exception {
        CommandRegistrar registrar = commands;
        List<String> texts = new ArrayList<>();
        runAs(registrar.owners.get(label(line)), () -> registrar.dispatcher.getCompletionSuggestions(registrar.dispatcher.parse(line, () -> sender))
                .join().getList().stream().map(Suggestion::getText).forEach(texts::add));
        return texts;
    }

    private List<String> chatCompletions(Player player, String buffer) {
        String last = buffer.substring(buffer.lastIndexOf(' ') + 1).toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (StandInPlayer other : getOnlinePlayers()) {
            if (player.canSee(other) && other.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(other.getName());
        }
        PlayerChatTabCompleteEvent event = new PlayerChatTabCompleteEvent(player, buffer, names);
        fire(event);
        List<String> completions = new ArrayList<>(event.getTabCompletions());
        completions.sort(String.CASE_INSENSITIVE_ORDER);
        return completions;
    }

    /** Moves the player to the world (created when new), firing PlayerChangedWorldEvent. */
    public void world(String name, String worldName) {
        actVoid(() -> {
            StandInPlayer player = online(name);
            World to = world(worldName);
            if (player.getWorld() == to) return;
            Location at = player.location;
            player.location = new Location(to, at.getX(), at.getY(), at.getZ());
            fire(new PlayerChangedWorldEvent(player));
        });
    }

    public void move(String name, double x, double y, double z) {
        actVoid(() -> {
            StandInPlayer player = online(name);
            // Unlike a real server, this move fires no PlayerMoveEvent; only world() fires an
            // event, and only when the world changes.
            player.location = new Location(player.getWorld(), x, y, z);
        });
    }

    /** Gives or takes a permission node (the player may be offline). */
    public void perm(String name, String node, boolean value) {
        actVoid(() -> permissions.computeIfAbsent(offlineId(name), id -> new ConcurrentHashMap<>()).put(node, value));
    }

    public void op(String name) {
        actVoid(() -> ops.add(offlineId(name)));
    }

    /** Sets the "vanished" metadata (a FixedMetadataValue) as a vanish plug-in would. */
    public void vanish(String name, boolean vanished) {
        actVoid(() -> online(name).setMetadata("vanished", new FixedMetadataValue(self, vanished)));
    }

    public void hide(String viewer, String target) {
        actVoid(() -> hidden.computeIfAbsent(online(viewer).getUniqueId(), id -> ConcurrentHashMap.newKeySet()).add(online(target).getUniqueId()));
    }

    public void show(String viewer, String target) {
        actVoid(() -> hidden.getOrDefault(online(viewer).getUniqueId(), Set.of()).remove(online(target).getUniqueId()));
    }

    /** A plugin message from the proxy (UTF-8 text), carried by the first online player. */
    public void recv(String channel, String text) {
        receive(channel, text.getBytes(UTF_8));
    }

    public void recv64(String channel, String base64) {
        receive(channel, Base64.getDecoder().decode(base64));
    }

    private void receive(String channel, byte[] message) {
        actVoid(() -> {
            Collection<StandInPlayer> players = getOnlinePlayers();
            if (players.isEmpty()) {
                logger.warning("No online player carries the plugin message on " + channel);
                return;
            }
            Player carrier = players.iterator().next();
            for (Incoming registration : incoming) {
                if (!registration.channel().equals(channel)) continue;
                try {
                    runAs(registration.plugin(), () -> registration.listener().onPluginMessageReceived(channel, carrier, message));
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Could not pass incoming plugin message to " + registration.plugin().getName(), unwrap(e));
                }
            }
        });
    }

    /**
     * LuckPerms stand-in: sets the player's primary group; a display name or name-color (#rrggbb) given
     * here is set on the group, whose members inherit the name-color meta. Null leaves a value as it was.
     */
    public void group(String player, String group, String displayName, String hexColor) {
        actVoid(() -> {
            String key = group.toLowerCase(Locale.ROOT);
            primaryGroups.put(offlineId(player), key);
            LuckPermsStandIn.GroupInfo known = groups.getOrDefault(key, new LuckPermsStandIn.GroupInfo(key, null, null));
            groups.put(key, new LuckPermsStandIn.GroupInfo(key, displayName != null ? displayName : known.displayName(),
                    hexColor != null ? hexColor : known.nameColor()));
        });
    }

    /** The value "%identifier_params%" gives for the player, as another plug-in's PlaceholderAPI expansion would. */
    public void placeholder(String player, String token, String value) {
        actVoid(() -> {
            String inner = token.replaceAll("^%|%$", "");
            int split = inner.indexOf('_');
            if (split < 1) throw new IllegalArgumentException("Not a %identifier_params% token: " + token);
            if (!isPluginEnabled("PlaceholderAPI")) throw new IllegalStateException("PlaceholderAPI is not enabled");
            TableExpansion table = tables.computeIfAbsent(inner.substring(0, split).toLowerCase(Locale.ROOT), TableExpansion::new);
            if (!table.isRegistered()) table.register();
            table.values.computeIfAbsent(offlineId(player), id -> new ConcurrentHashMap<>()).put(inner.substring(split + 1), value);
        });
    }

    private static final class TableExpansion extends PlaceholderExpansion {
        private final String identifier;
        final Map<UUID, Map<String, String>> values = new ConcurrentHashMap<>();

        TableExpansion(String identifier) { this.identifier = identifier; }

        @Override public String getIdentifier() { return identifier; }
        @Override public String getAuthor() { return "stand-in"; }
        @Override public String getVersion() { return "stand-in"; }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            return player == null ? null : values.getOrDefault(player.getUniqueId(), Map.of()).get(params);
        }
    }

    /**
     * AvatarCore: activates a profile of the player's account (profile UUID from "Profile:<account>:<name>",
     * a new generation), gives AvatarCore-Identity a snapshot (setup complete unless unfinished) and
     * fires ProfileActivatedEvent.
     */
    public ProfileContext profile(String player, String profileName, boolean unfinished) {
        return act(() -> {
            if (!isPluginEnabled("AvatarCore-ProfileCore")) throw new IllegalStateException("AvatarCore-ProfileCore is not enabled");
            StandInPlayer target = online(player);
            UUID account = target.getUniqueId();
            ProfileContext context = new ProfileContext(account, UUID.nameUUIDFromBytes(("Profile:" + account + ":" + profileName).getBytes(UTF_8)), UUID.randomUUID());
            profiles.put(account, context);
            activated.put(account, context);
            if (isPluginEnabled("AvatarCore-Identity")) identities.put(account, new CharacterIdentity(context.profileId(), profileName, !unfinished));
            fire(new ProfileActivatedEvent(target, context));
            return context;
        });
    }

    /** AvatarCore: fires ProfileUnloadedEvent for the player's active profile, then clears it. */
    public void unload(String player) {
        actVoid(() -> {
            StandInPlayer target = online(player);
            ProfileContext context = profiles.get(target.getUniqueId());
            if (context == null) throw new IllegalStateException(player + " has no active profile");
            fire(new ProfileUnloadedEvent(target, context));
            profiles.remove(target.getUniqueId(), context);
            identities.remove(target.getUniqueId());
        });
    }

    /** AvatarCore: asks the registered ProfileChatterReadinessService about the player's last activated profile, even if unloaded; prints the answer. */
    public boolean ready(String player) {
        return act(() -> {
            ProfileContext context = activated.get(online(player).getUniqueId());
            Service service = provider(ProfileChatterReadinessService.class);
            boolean[] ready = new boolean[1];
            if (context != null && service != null) {
                runAs(service.plugin(), () -> ready[0] = ((ProfileChatterReadinessService) service.provider()).isReady(context));
            }
            print("[ready " + player + "] " + (context == null ? "no active profile" : service == null ? "no readiness service" : ready[0]));
            return ready[0];
        });
    }

    /** AvatarCore-Moderation: mutes or unmutes the player's account. */
    public void muted(String player, boolean value) {
        actVoid(() -> {
            if (value) muted.add(offlineId(player));
            else muted.remove(offlineId(player));
        });
    }

    public void waitTicks(long ticks) {
        scheduler.waitTicks(ticks);
    }

    /** Disables the plug-ins (last loaded first), stops the tick loop and clears Bukkit's server. */
    public void stop() {
        if (!running) return;
        scheduler.call(() -> {
            List<Plugin> order = new ArrayList<>(loadOrder);
            for (int i = order.size() - 1; i >= 0; i--) disablePlugin(order.get(i));
            return null;
        });
        running = false;
        try {
            scheduler.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Logger root = Logger.getLogger("");
        root.removeHandler(logHandler);
        for (Handler handler : savedHandlers) root.addHandler(handler);
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }
}
