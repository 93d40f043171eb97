/*
 * Stored by constant name under the presenceOperation payload key and parsed back with valueOf.
 */
package com.caltevik.herochat.network;

public enum PresenceUpdate {
    UPSERT,
    REMOVE,
    SNAPSHOT_REQUEST
}
