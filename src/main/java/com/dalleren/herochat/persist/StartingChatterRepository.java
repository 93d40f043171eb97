/*
 * A placeholder repository that reports STARTING and refuses every load and save with
 * StorageUnavailableException. Its health check always yields false, flushing completes at once,
 * it never holds queued writes, and closing does nothing, so callers see storage as temporarily
 * unavailable instead of receiving data.
 */
package com.dalleren.herochat.persist;

import com.dalleren.herochat.identity.PlayerIdentity;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class StartingChatterRepository implements ChatterRepository {
  @Override
  public CompletionStage<ChatterData> load(PlayerIdentity identity, String name) {
    return CompletableFuture.failedFuture(new StorageUnavailableException("Storage is starting"));
  }

  @Override
  public CompletionStage<ChatterData> save(ChatterData data) {
    return CompletableFuture.failedFuture(new StorageUnavailableException("Storage is starting"));
  }

  @Override
  public CompletionStage<Void> flush(Duration timeout) {
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletionStage<Boolean> checkHealth() {
    return CompletableFuture.completedFuture(false);
  }

  @Override
  public RepositoryHealth health() {
    return RepositoryHealth.STARTING;
  }

  @Override
  public int queuedWrites() {
    return 0;
  }

  @Override
  public void close() {}
}
