package com.peldevia.melodies.watermelodies.streesrelief;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of the app uses.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so concurrent callers get distinct codes; the first one handed out is 101.
        return lastCode.incrementAndGet();
    }
}
