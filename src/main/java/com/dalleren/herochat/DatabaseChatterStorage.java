package com.dalleren.herochat;

import static com.dalleren.herochat.persist.PersistenceMutation.*;

import com.dalleren.herochat.identity.PlayerIdentity;
import com.dalleren.herochat.persist.ChatterData;
import com.dalleren.herochat.persist.ChatterRepository;
import com.dalleren.herochat.persist.MySqlChatterRepository;
import com.dalleren.herochat.persist.MySqlSettings;
import com.dalleren.herochat.persist.OptimisticConflictException;
import com.dalleren.herochat.persist.PersistenceMutation;
import com.dalleren.herochat.persist.RepositoryHealth;
import com.dalleren.herochat.persist.ResilientChatterRepository;
import com.dalleren.herochat.persist.ScopedChatterStorage;
import com.dalleren.herochat.persist.StartingChatterRepository;
import com.dalleren.herochat.persist.StorageUnavailableException;
import com.dalleren.herochat.util.Messaging;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Chatter storage in the database. Each flagged change is saved as its mutation on top of the data
 * last read for the profile, with that data's revisions, once the account's previous write has ended;
 * a conflict reloads and applies the change again unless a newer change of the same kind was flagged since.
 */
public class DatabaseChatterStorage implements ScopedChatterStorage {
    /**
     * Loads and saves go through the switch, so the resilient repository works before the database
     * is open.
     */
    private final Switch target = new Switch();
    private final ChatterRepository repository;
    private final int retryCapacity;
    private final Duration retryWindow;
    /** By profile: the data last loaded or saved, whose revisions the next save sends. */
    private final Map<UUID, ChatterData> read = new ConcurrentHashMap<>();
    /**
     * By profile and mutation kind: the number of the newest flagged change, checked before a
     * conflicted save retries.
     */
    private final Map<String, Long> latest = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Writes still running, awaited when the database opens and on close.
     */
    private final Set<CompletableFuture<?>> writes = ConcurrentHashMap.newKeySet();
    /** By account: done once the last flagged write has ended; the next one waits for it, so no two overlap. */
    private final Map<UUID, CompletableFuture<Void>> lastWrite = new ConcurrentHashMap<>();
    /** Writes waiting for their account's previous one; they count against the retry capacity. */
    private final AtomicInteger waiting = new AtomicInteger();
    private volatile boolean closed;
    /**
     * Set by start; close interrupts it to end the retry sleep.
     */
    private Thread starter;

    public DatabaseChatterStorage(int retryCapacity, Duration retryWindow) {
        this.retryCapacity = retryCapacity;
        this.retryWindow = retryWindow;
        repository = new ResilientChatterRepository(target, retryCapacity, retryWindow);
    }

    /**
     * Opens the database off the main thread; once the writes made meanwhile are done, ready gets
     * it on the main thread.
     */
    public void start(MySqlSettings settings, Consumer<MySqlChatterRepository> ready) {
        starter = new Thread(() -> {
            MySqlChatterRepository database = open(settings);
            if (database == null) return;
            // From here the switch routes loads and saves to the database.
            target.current = database;
            if (closed) {
                database.close();
                return;
            }
            Herochat.info("Connected to the database " + settings.database() + " on " + settings.host());
            // Ready runs after the writes made while starting have ended, or after the retry
            // window.
            awaitWrites(retryWindow);
            if (!closed) Bukkit.getScheduler().runTask(Herochat.getPlugin(), () -> ready.accept(database));
        }, "Herochat-SQL-Start");
        starter.start();
    }

    /** Tries every 5 seconds until the database is up; null once closed. */
    private MySqlChatterRepository open(MySqlSettings settings) {
        // Warns on the first failed attempt only.
        for (boolean told = false; !closed; told = true) {
            ExecutorService executor = Executors.newFixedThreadPool(settings.maximumPoolSize() + 1);
            try {
                return new MySqlChatterRepository(settings, executor);
            } catch (RuntimeException failure) {
                // Each attempt has its own pool, shut down when the connection fails.
                executor.shutdownNow();
                if (!told) Herochat.warning("Database unavailable, changes are queued while retrying: " + failure.getMessage());
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException stopped) {
                return null;
            }
        }
        return null;
    }

    /** The profile's stored data; defaults with revision 0 while the database cannot be reached. */
    public CompletionStage<ChatterData> load(PlayerIdentity identity, String name) {
        return repository.load(identity, name).exceptionally(failure -> {
            // Other failures go on unwrapped, once.
            if (cause(failure) instanceof StorageUnavailableException) return ChatterData.empty(identity, name);
            throw new CompletionException(cause(failure));
        }).thenApply(data -> {
            // Defaults are cached too, so the next save starts from revision 0.
            read.put(identity.profileUuid(), data);
            return data;
        });
    }

    public boolean isHealthy() {
        return repository.health() == RepositoryHealth.HEALTHY;
    }

    @Override
    public boolean acceptsMutation(PersistenceMutation mutation) {
        RepositoryHealth health = repository.health();
        // Healthy always accepts; otherwise only when not unavailable or closed and queued plus
        // waiting writes stay under capacity, so with capacity 1000 and 999 queued one waiting
        // write fills it.
        return health == RepositoryHealth.HEALTHY || health != RepositoryHealth.UNAVAILABLE && health != RepositoryHealth.CLOSED
                && repository.queuedWrites() + waiting.get() < retryCapacity;
    }

    @Override
    public void flagUpdate(Chatter chatter, PersistenceMutation mutation) {
        // Only StandardChatter carries an identity and data to save.
        if (!(chatter instanceof StandardChatter standard)) return;
        PlayerIdentity identity = standard.getIdentity();
        UUID profile = identity.profileUuid();
        ChatterData change = standard.toData();
        String key = profile + ":" + mutation;
        // Boxed so the check at save time and the removal compare against this same object with
        // equals.
        Long number = sequence.incrementAndGet();
        latest.put(key, number);
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Chains this write after the account's previous one.
        CompletableFuture<Void> previous = lastWrite.put(identity.accountUuid(), done);
        CompletableFuture<Void> before = previous == null ? CompletableFuture.completedFuture(null) : previous;
        // A copy, so expiring the wait fails only this write and not the previous write's future.
        CompletableFuture<Void> waited = before.copy();
        if (previous != null) {
            // Waiting counts as queued, and lasts at most the retry window, as a queued write would.
            waiting.incrementAndGet();
            waited.whenComplete((ignored, failure) -> waiting.decrementAndGet());
            // After the retry window the wait fails with StorageUnavailableException; if the
            // previous write ended first, this does nothing.
            CompletableFuture.delayedExecutor(retryWindow.toMillis(), TimeUnit.MILLISECONDS).execute(() ->
                    waited.completeExceptionally(new StorageUnavailableException("Deferred Herochat write expired")));
        }
        // The base data is read when the write starts, not when flagged, so it carries the
        // previous write's saved revisions; without loaded data it starts from defaults.
        CompletableFuture<ChatterData> write = waited.thenCompose(ignored -> save(read.getOrDefault(profile, ChatterData.empty(identity, change.lastKnownName())),
                        mutation, change, () -> number.equals(latest.get(key))));
        writes.add(write);
        write.whenComplete((saved, failure) -> {
            writes.remove(write);
            // Removes the number only if no newer change of that kind replaced it.
            latest.remove(key, number);
            if (saved != null) {
                // Only while the profile is still cached; removeChatter may have forgotten it.
                read.computeIfPresent(profile, (ignored, old) -> saved);
            } else if (failure != null && !closed) {
                Player player = chatter.getPlayer();
                Bukkit.getScheduler().runTask(Herochat.getPlugin(), () -> Messaging.send(player,
                        "&cYour chat setting change could not be saved: " + cause(failure).getMessage()));
            }
        });
        // The account stays busy until this write and the one before have both ended, even when
        // this one failed early on expiry; a newer write's entry is left in place.
        CompletableFuture.allOf(write, before).whenComplete((ignored, failure) -> {
            lastWrite.remove(identity.accountUuid(), done);
            done.complete(null);
        });
    }

    /**
     * Saves the change on top of the stored data; completes with null when a conflict finds that a
     * newer change of the same kind will be saved.
     */
    private CompletionStage<ChatterData> save(ChatterData stored, PersistenceMutation mutation, ChatterData change,
            BooleanSupplier newest) {
        return repository.save(apply(mutation, stored, change)).handle((saved, failure) -> {
            if (failure == null) return CompletableFuture.completedFuture(saved);
            if (!(cause(failure) instanceof OptimisticConflictException)) return CompletableFuture.<ChatterData>failedFuture(cause(failure));
            // A newer change of this kind will save the latest state, so this one ends with null.
            if (!newest.getAsBoolean()) return CompletableFuture.<ChatterData>completedFuture(null);
            // Reloads and reapplies the change; this repeats until a save succeeds, fails
            // otherwise, or is superseded.
            return repository.load(stored.identity(), change.lastKnownName()).thenCompose(fresh -> save(fresh, mutation, change, newest));
        }).thenCompose(next -> next);
    }

    /** The stored data with the fields of the mutation taken from the chatter's, and its channels on a first save. */
    static ChatterData apply(PersistenceMutation mutation, ChatterData stored, ChatterData chatter) {
        // UNSPECIFIED takes every field from the chatter; revisions always come from the stored
        // data, so a write made since that read shows as a conflict.
        boolean all = mutation == UNSPECIFIED;
        return new ChatterData(stored.identity(), chatter.lastKnownName(),
                all || mutation == ACTIVE_CHANNEL ? chatter.activeChannelPreference() : stored.activeChannelPreference(),
                all || mutation == MUTED ? chatter.muted() : stored.muted(),
                all || mutation == IGNORE_PRIVATE_MESSAGES ? chatter.ignoringPrivateMessages() : stored.ignoringPrivateMessages(),
                all || mutation == MENTION_SOUNDS ? chatter.mentionSoundsEnabled() : stored.mentionSoundsEnabled(),
                all || mutation == IGNORED_ACCOUNTS ? chatter.ignoredAccountUuids() : stored.ignoredAccountUuids(),
                // A profile's first save keeps the channels its session joined, autojoined ones included.
                mutation == PROFILE_CHANNELS || stored.profileRevision() == 0 ? chatter.joinedProfileChannels() : stored.joinedProfileChannels(),
                stored.accountRevision(), stored.profileRevision());
    }

    private static Throwable cause(Throwable failure) {
        // Unwraps one level of CompletionException.
        return failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
    }

    private void awaitWrites(Duration timeout) {
        try {
            // Only the writes running at this moment are awaited.
            CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new)).get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception unfinished) {
            // failed writes have told their players; unfinished ones are left to the repository
        }
    }

    /** Waits up to 10 seconds for running and queued writes, then closes the database. */
    public void close() {
        closed = true;
        // Stops a start still retrying.
        if (starter != null) starter.interrupt();
        awaitWrites(Duration.ofSeconds(10));
        repository.close();
    }

    @Override
    public void flagUpdate(@NotNull Chatter chatter) {
        flagUpdate(chatter, UNSPECIFIED);
    }

    /** Builds the chatter of the online player of that name for the profile playerUUID. */
    @Override
    public Chatter load(@NotNull String playerName, @NotNull UUID playerUUID) {
        Player player = Bukkit.getPlayerExact(playerName);
        if (player == null) return null;
        PlayerIdentity identity = new PlayerIdentity(player.getUniqueId(), playerUUID);
        // Blocks the calling thread until the load ends.
        StandardChatter chatter = new StandardChatter(player, identity, load(identity, playerName).toCompletableFuture().join());
        chatter.attachStorage(this);
        return chatter;
    }

    /** Forgets the profile's data a tick later unless the player's new chatter is of the same profile. */
    @Override
    public void removeChatter(@NotNull Chatter chatter) {
        if (!(chatter instanceof StandardChatter standard)) return;
        UUID profile = standard.getIdentity().profileUuid();
        // A tick later, so a profile reselected on the same player keeps its cached revisions.
        Bukkit.getScheduler().runTask(Herochat.getPlugin(), () -> {
            if (!(Herochat.getChatterManager().getChatter(chatter.getUniqueId()) instanceof StandardChatter now)
                    || !now.getIdentity().profileUuid().equals(profile)) {
                read.remove(profile);
            }
        });
    }

    /** Every change is written when it is flagged. */
    @Override
    public void update() {
    }

    @Override
    public void update(@NotNull Chatter chatter) {
    }

    /** StartingChatterRepository until the database is open, then the database. */
    private static final class Switch implements ChatterRepository {
        /**
         * Volatile, since the starter thread swaps it while other threads read it.
         */
        volatile ChatterRepository current = new StartingChatterRepository();

        @Override
        public CompletionStage<ChatterData> load(PlayerIdentity identity, String name) {
            return current.load(identity, name);
        }

        @Override
        public CompletionStage<ChatterData> save(ChatterData data) {
            return current.save(data);
        }

        @Override
        public CompletionStage<Void> flush(Duration timeout) {
            return current.flush(timeout);
        }

        @Override
        public CompletionStage<Boolean> checkHealth() {
            return current.checkHealth();
        }

        @Override
        public RepositoryHealth health() {
            return current.health();
        }

        @Override
        public int queuedWrites() {
            return current.queuedWrites();
        }

        @Override
        public void close() {
            current.close();
        }
    }
}
