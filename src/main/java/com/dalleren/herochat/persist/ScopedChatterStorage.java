package com.dalleren.herochat.persist;

import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.ChatterStorage;

/**
 * Storage contract for implementations that can persist individual mutations.
 */
public interface ScopedChatterStorage extends ChatterStorage {
  void flagUpdate(Chatter chatter, PersistenceMutation mutation);

  boolean acceptsMutation(PersistenceMutation mutation);
}
