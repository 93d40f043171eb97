/*
 * Which side sent a bridge envelope; the codec rejects envelopes without one.
 */
package com.caltevik.herochat.network;

public enum BridgeOrigin {PAPER, VELOCITY, DISCORD}
