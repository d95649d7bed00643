package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, so PendingIntents of different tracks never replace each other. */
public final class RequestCodes {

    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    /** A request code not handed out before in this process. */
    public static int next() {
        // Atomic, so callers on different threads never get the same code; the first code is 1.
        return LAST.incrementAndGet();
    }
}
