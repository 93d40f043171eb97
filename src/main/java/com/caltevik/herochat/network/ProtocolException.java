package com.caltevik.herochat.network;

/** A bridge envelope that breaks the protocol's rules. */
public class ProtocolException extends Exception {
    /**
     * Carries only a message when no underlying failure caused the breach.
     */
    public ProtocolException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that made the envelope invalid as the cause.
     */
    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
