/*
 * An unchecked exception that carries only a message.
 */
package com.dalleren.herochat.persist;

public final class OptimisticConflictException extends RuntimeException {
  public OptimisticConflictException(String message) {
    super(message);
  }
}
