/*
 * Contract for asynchronous loading and saving of ChatterData, plus flushing, health probing and
 * shutdown; each operation except the health and queue getters returns a CompletionStage.
 */
package com.dalleren.herochat.persist;

import com.dalleren.herochat.identity.PlayerIdentity;

import java.time.Duration;
import java.util.concurrent.CompletionStage;

/** Asynchronous storage for chatter settings. */
public interface ChatterRepository extends AutoCloseable {
    CompletionStage<ChatterData> load(PlayerIdentity identity, String lastKnownName);

    CompletionStage<ChatterData> save(ChatterData data);

    CompletionStage<Void> flush(Duration timeout);

    CompletionStage<Boolean> checkHealth();

    RepositoryHealth health();

    int queuedWrites();

    @Override
    void close();
}
