/*
 * Fixed set of five presence states, declared in this order.
 */
package com.lanmezo.universal.internal.usecase;

public enum PresenceStatus {
    OFFLINE,
    ONLINE,
    INCALL,
    AWAY,
    SIPOK
}
