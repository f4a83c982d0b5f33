package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call.
 */
public class RequestCode {
    private static final AtomicInteger sNext = new AtomicInteger(1);

    public static int getNext() {
        return sNext.getAndIncrement();
    }
}
