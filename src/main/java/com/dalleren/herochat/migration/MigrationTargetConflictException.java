package com.dalleren.herochat.migration;

/** Thrown when a migration conflicts with data in the target store. */
public final class MigrationTargetConflictException extends RuntimeException {

    /**
     * Unchecked, so callers that do not catch it abort the import.
     */
    public MigrationTargetConflictException(String message) {
        super(message);
    }
}
