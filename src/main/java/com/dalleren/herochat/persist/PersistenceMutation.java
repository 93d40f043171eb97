/*
 * Kinds of chatter change that can be persisted. Each carries an account-scoped flag, and only
 * PROFILE_CHANNELS sets it to false.
 */
package com.dalleren.herochat.persist;

public enum PersistenceMutation {
  PROFILE_CHANNELS(false),
  ACTIVE_CHANNEL(true),
  MUTED(true),
  IGNORE_PRIVATE_MESSAGES(true),
  MENTION_SOUNDS(true),
  IGNORED_ACCOUNTS(true),
  UNSPECIFIED(true);

  private final boolean accountScoped;

  PersistenceMutation(boolean accountScoped) {
    this.accountScoped = accountScoped;
  }

  public boolean isAccountScoped() {
    return accountScoped;
  }
}
