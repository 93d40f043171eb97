/*
 * Repository states; the repositories shown report STARTING, CLOSED, UNAVAILABLE or the delegate's
 * state.
 */
package com.dalleren.herochat.persist;

public enum RepositoryHealth {
  STARTING,
  HEALTHY,
  DEGRADED,
  UNAVAILABLE,
  CLOSED
}
