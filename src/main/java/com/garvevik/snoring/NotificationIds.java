package com.garvevik.snoring;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ for the life of the process, for notifications and PendingIntent
 * request codes.
 */
final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
