/*
 * Gives out increasing request codes; the first call returns 1.
 */
package com.mivorio.dev663676.app705449;

/**
 * Hands out request codes, one new code per call, so that PendingIntents never replace each other.
 */
public class NotificationIds {

    private static int lastId = 0;

    /**
     * Synchronized so concurrent callers never receive the same code.
     */
    public static synchronized int nextId() {
        return ++lastId;
    }
}
