/*
 * PROFILE scope makes the codec parse the envelope's profile UUID; ACCOUNT leaves it null.
 */
package com.caltevik.herochat.network;

public enum NetworkIdentityScope {
    ACCOUNT,
    PROFILE
}
