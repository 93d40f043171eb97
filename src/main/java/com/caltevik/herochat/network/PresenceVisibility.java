/*
 * Only PUBLIC identities produce Discord presence events; a missing visibility decodes as PUBLIC.
 */
package com.caltevik.herochat.network;

public enum PresenceVisibility {
    PUBLIC,
    VANISHED
}
