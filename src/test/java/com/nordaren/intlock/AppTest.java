/*
 * Checks that after the application's onCreate, the default uncaught-exception handler logs a
 * crash with its throwable under the app's tag. It then checks that the same throwable is passed
 * on to the handler that was installed before.
 */
package com.nordaren.intlock;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void aCrashIsLoggedThenHandedToThePreviousHandler() {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Installed before onCreate so that it becomes the previous handler the app's handler must
        // call.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        try {
            RuntimeEnvironment.getApplication().onCreate();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn.get());
            assertTrue(ShadowLog.getLogsForTag("InjusaCar").stream().anyMatch(log -> log.throwable == crash));
        } finally {
            // Cleared so that later tests inherit neither handler.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
