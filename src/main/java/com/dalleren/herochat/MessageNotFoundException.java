package com.dalleren.herochat;

/** Thrown when a message key has no text. */
public class MessageNotFoundException extends Exception {
    /**
     * StandardChannel catches this and shows the key itself instead.
     */
    public MessageNotFoundException(String message) {
        super(message);
    }
}
