/*
 * Wraps another repository so that saves failing with StorageUnavailableException are queued and
 * retried instead of failing at once. Each queued write keeps the caller's future and a deadline
 * of enqueue time plus the retry window. A single daemon thread wakes every second, asks the
 * delegate for health, and if it is healthy replays the queue in order, one save at a time,
 * completing each caller's future. The `draining` flag keeps only one replay chain running, and
 * `close` fails every queued future before closing the delegate.
 */
package com.dalleren.herochat.persist;

import com.dalleren.herochat.identity.PlayerIdentity;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ResilientChatterRepository implements ChatterRepository {
  private final ChatterRepository delegate;
  private final int capacity;
  private final Duration retryWindow;
  /**
   * Guarded by synchronizing on the deque itself; every read or change below takes that lock.
   */
  private final Deque<PendingWrite> queue = new ArrayDeque<>();
  private final ScheduledExecutorService scheduler;
  /**
   * True while a health check or replay chain is in flight; cleared on each path that ends the
   * chain.
   */
  private final AtomicBoolean draining = new AtomicBoolean();
  private volatile boolean closed;

  public ResilientChatterRepository(
      ChatterRepository delegate, int capacity, Duration retryWindow) {
    this.delegate = Objects.requireNonNull(delegate, "delegate");
    if (capacity < 1) {
      throw new IllegalArgumentException("Retry capacity must be positive");
    }
    if (retryWindow.isZero() || retryWindow.isNegative()) {
      throw new IllegalArgumentException("Retry window must be positive");
    }
    this.capacity = capacity;
    this.retryWindow = retryWindow;
    // The thread is a daemon so it cannot keep the JVM running on its own.
    this.scheduler =
        Executors.newSingleThreadScheduledExecutor(
            runnable -> {
              Thread thread = new Thread(runnable, "Herochat-SQL-Retry");
              thread.setDaemon(true);
              return thread;
            });
    // With a fixed delay, a new tick starts one second after the previous one returns; because
    // that return comes before the async work finishes, `draining` is what prevents overlap.
    scheduler.scheduleWithFixedDelay(this::recoverAndDrain, 1L, 1L, TimeUnit.SECONDS);
  }

  @Override
  public CompletionStage<ChatterData> load(PlayerIdentity identity, String lastKnownName) {
    // Loads are never queued: they fail fast unless the delegate reports HEALTHY.
    if (closed || delegate.health() != RepositoryHealth.HEALTHY) {
      return CompletableFuture.failedFuture(
          new StorageUnavailableException("Storage is recovering"));
    }
    return delegate.load(identity, lastKnownName);
  }

  @Override
  public CompletionStage<ChatterData> save(ChatterData data) {
    if (closed) {
      return CompletableFuture.failedFuture(new StorageUnavailableException("Storage is closed"));
    }
    // A separate future is returned so a queued write can complete it later from the retry thread.
    CompletableFuture<ChatterData> result = new CompletableFuture<>();
    delegate
        .save(data)
        .whenComplete(
            (saved, failure) -> {
              if (failure == null) {
                result.complete(saved);
              } else if (isTransient(failure)) {
                enqueue(data, result);
              } else {
                result.completeExceptionally(unwrap(failure));
              }
            });
    return result;
  }

  private void enqueue(ChatterData data, CompletableFuture<ChatterData> result) {
    synchronized (queue) {
      // Once the queue holds `capacity` entries, further transient failures are rejected; with
      // capacity 2 and two entries queued, a third failing save fails at once.
      if (closed || queue.size() >= capacity) {
        result.completeExceptionally(
            new StorageUnavailableException(
                "Herochat write retry queue is full; mutation was not accepted"));
        return;
      }
      queue.addLast(new PendingWrite(data, Instant.now().plus(retryWindow), result));
    }
  }

  private void recoverAndDrain() {
    // The compare-and-set lets only one tick start a drain; later ticks return while it is still
    // running.
    if (closed || !draining.compareAndSet(false, true)) {
      return;
    }
    delegate
        .checkHealth()
        .whenComplete(
            (healthy, failure) -> {
              // While the delegate is unhealthy, nothing is retried, but entries past their
              // deadline are still failed.
              if (failure != null || !Boolean.TRUE.equals(healthy)) {
                expireWrites();
                draining.set(false);
                return;
              }
              // `draining` stays set here; `retryNext` clears it when the chain ends.
              retryNext();
            });
  }

  private void retryNext() {
    PendingWrite pending;
    synchronized (queue) {
      pending = queue.peekFirst();
      // Only expired entries at the head are dropped here, so the entry returned is the oldest one
      // still within its deadline.
      while (pending != null && pending.expiresAt.isBefore(Instant.now())) {
        queue.removeFirst();
        pending.result.completeExceptionally(
            new StorageUnavailableException("Deferred Herochat write expired"));
        pending = queue.peekFirst();
      }
    }
    if (pending == null) {
      draining.set(false);
      return;
    }
    PendingWrite attempt = pending;
    delegate
        .save(attempt.data)
        .whenComplete(
            (saved, failure) -> {
              if (failure == null) {
                synchronized (queue) {
                  // Removal is by value rather than by position; if `close` has already cleared
                  // the queue, this removes nothing.
                  queue.remove(attempt);
                }
                attempt.result.complete(saved);
                // Each finished save triggers the next from its callback, so writes are replayed
                // strictly one after another.
                retryNext();
              } else if (isTransient(failure)) {
                // The write stays at the head for the next tick, and the chain stops so it is not
                // retried in a tight loop.
                expireWrites();
                draining.set(false);
              } else {
                synchronized (queue) {
                  queue.remove(attempt);
                }
                attempt.result.completeExceptionally(unwrap(failure));
                retryNext();
              }
            });
  }

  private void expireWrites() {
    synchronized (queue) {
      Instant now = Instant.now();
      queue.removeIf(
          pending -> {
            // Entries whose deadline is exactly now are removed here, while the head check in
            // `retryNext`, which uses `isBefore`, keeps them.
            if (pending.expiresAt.isAfter(now)) {
              return false;
            }
            pending.result.completeExceptionally(
                new StorageUnavailableException("Deferred Herochat write expired"));
            return true;
          });
    }
  }

  /**
   * Only StorageUnavailableException counts as transient; OptimisticConflictException, for
   * example, extends RuntimeException directly and so fails the caller immediately.
   */
  private static boolean isTransient(Throwable failure) {
    return unwrap(failure) instanceof StorageUnavailableException;
  }

  private static Throwable unwrap(Throwable failure) {
    // Peels nested completion wrappers until a non-wrapper or a wrapper without a cause is
    // reached.
    while ((failure instanceof CompletionException || failure instanceof ExecutionException)
        && failure.getCause() != null) {
      failure = failure.getCause();
    }
    return failure;
  }

  @Override
  public CompletionStage<Void> flush(Duration timeout) {
    CompletableFuture<Void> result = new CompletableFuture<>();
    Instant deadline = Instant.now().plus(timeout);
    pollFlush(result, deadline);
    return result;
  }

  private void pollFlush(CompletableFuture<Void> result, Instant deadline) {
    // The delegate is flushed only after the queue is empty, with the time left until the
    // deadline, clamped to zero if it has already passed.
    if (queuedWrites() == 0) {
      delegate
          .flush(
              Duration.between(Instant.now(), deadline).isNegative()
                  ? Duration.ZERO
                  : Duration.between(Instant.now(), deadline))
          .whenComplete(
              (ignored, failure) -> {
                if (failure == null) {
                  result.complete(null);
                } else {
                  result.completeExceptionally(failure);
                }
              });
    } else if (!Instant.now().isBefore(deadline)) {
      result.completeExceptionally(
          new StorageUnavailableException("Timed out with deferred writes remaining"));
    } else {
      // Otherwise the queue is polled again on the retry thread every 100 ms until it empties or
      // the deadline is reached.
      scheduler.schedule(() -> pollFlush(result, deadline), 100L, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public CompletionStage<Boolean> checkHealth() {
    return delegate.checkHealth();
  }

  @Override
  public RepositoryHealth health() {
    if (closed) {
      return RepositoryHealth.CLOSED;
    }
    // A full queue is reported as UNAVAILABLE even if the delegate itself is healthy.
    if (queuedWrites() >= capacity) {
      return RepositoryHealth.UNAVAILABLE;
    }
    return delegate.health();
  }

  @Override
  public int queuedWrites() {
    synchronized (queue) {
      return queue.size();
    }
  }

  @Override
  public void close() {
    // Setting the flag first makes `save`, `enqueue` and the scheduled drain refuse new work
    // before the queue is emptied.
    closed = true;
    scheduler.shutdownNow();
    synchronized (queue) {
      for (PendingWrite pending : queue) {
        pending.result.completeExceptionally(
            new StorageUnavailableException("Storage closed before retry completed"));
      }
      queue.clear();
    }
    delegate.close();
  }

  private record PendingWrite(
      ChatterData data, Instant expiresAt, CompletableFuture<ChatterData> result) {}
}
