/*
 * Polls a condition every 50 ms for up to 15 seconds, then checks it once more, so the assertion
 * fails with the given message only when time runs out.
 */
package com.transsion;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Waits for work done on the library's own threads. */
public class Await {

    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
