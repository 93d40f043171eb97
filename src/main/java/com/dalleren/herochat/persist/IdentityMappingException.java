/*
 * Unchecked error for a profile stored under a different account.
 */
package com.dalleren.herochat.persist;

public final class IdentityMappingException extends RuntimeException {
    public IdentityMappingException(String message) {
        super(message);
    }
}
