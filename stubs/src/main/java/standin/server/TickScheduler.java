// Stand-in host: the Bukkit scheduler and the main thread's tick loop (20 ticks a second). Tasks run
// on ticks in order; work handed in through call() runs on the main thread between ticks.
package standin.server;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Imitates the Bukkit scheduler with one daemon thread that ticks every 50 ms: each tick it runs
 * the due tasks, ordered by tick and then by id, re-queues repeating ones, and then runs work from
 * call() until the tick's deadline.
 */
final class TickScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private final StandInServer server;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.runAt).thenComparingInt(t -> t.id));
    private final Queue<Runnable> immediate = new ConcurrentLinkedQueue<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(body -> {
        Thread thread = new Thread(body, "Stand-in async");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger ids = new AtomicInteger();
    final Thread thread = new Thread(this::loop, "Server thread");
    private volatile long tick;
    private volatile boolean running = true;

    TickScheduler(StandInServer server) {
        this.server = server;
        thread.setDaemon(true);
        thread.start();
    }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final long period;
        long runAt;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }

        void run() {
            try {
                if (!cancelled) server.runAs(owner, body::run);
            } catch (Throwable e) {
                server.logger.log(Level.WARNING, "Task #" + id + " for " + (owner == null ? "the stand-in" : owner.getDescription().getFullName())
                        + " generated an exception", e);
            }
        }
    }

    /** Schedules a main-thread task; owner null marks the stand-in's own tasks. */
    Task schedule(Plugin owner, Runnable body, long delay, long period) {
        // A disabled plugin gets an IllegalStateException here, while Bukkit throws
        // IllegalPluginAccessException.
        if (owner != null && !owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(owner, body, period);
        synchronized (queue) {
            task.runAt = tick + Math.max(1, delay);
            queue.add(task);
        }
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }
    /**
     * In Bukkit a negative period gives a task that runs once, but here it is raised to 1, so the
     * task repeats every tick.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            queue.forEach(task -> task.cancelled |= task.owner == plugin);
        }
    }

    private void loop() {
        while (running) {
            long deadline = System.nanoTime() + TICK_NANOS;
            long now = ++tick;
            while (true) {
                Task task;
                synchronized (queue) {
                    task = queue.peek();
                    if (task == null || task.runAt > now) break;
                    queue.poll();
                }
                task.run();
                if (task.period > 0 && !task.cancelled) {
                    synchronized (queue) {
                        task.runAt = now + task.period;
                        queue.add(task);
                    }
                }
            }
            while (true) {
                for (Runnable work; (work = immediate.poll()) != null; ) work.run();
                long left = deadline - System.nanoTime();
                if (left <= 0 || !running) break;
                LockSupport.parkNanos(left);
            }
        }
        for (Runnable work; (work = immediate.poll()) != null; ) work.run();
    }

    /** Runs the work on the main thread (at once when called there) and returns its result. */
    <T> T call(Callable<T> work) {
        if (Thread.currentThread() == thread) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running) throw new IllegalStateException("The stand-in server is stopped");
        FutureTask<T> future = new FutureTask<>(work);
        immediate.add(future);
        LockSupport.unpark(thread);
        return await(future);
    }

    /** Waits until the given number of ticks has passed (tasks scheduled so far for those ticks have run). */
    void waitTicks(long ticks) {
        if (Thread.currentThread() == thread) throw new IllegalStateException("Cannot wait for ticks on the main thread");
        FutureTask<Void> marker = new FutureTask<>(() -> {}, null);
        schedule(null, marker, ticks, 0);
        await(marker);
    }

    /** Runs the work off the main thread, as Paper runs asynchronous events, and waits for it. */
    <T> T callAsync(Callable<T> work) {
        return await(pool.submit(work));
    }

    private static <T> T await(java.util.concurrent.Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        }
    }

    void stop() throws InterruptedException {
        running = false;
        LockSupport.unpark(thread);
        thread.join();
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }
}
