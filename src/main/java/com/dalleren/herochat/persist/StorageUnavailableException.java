package com.dalleren.herochat.persist;

/** Storage cannot be reached now; a transient failure that may be retried. */
public class StorageUnavailableException extends RuntimeException {
  /**
   * Unchecked, so it passes through callers that do not declare it.
   */
  public StorageUnavailableException(String message) {
    super(message);
  }

  public StorageUnavailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
