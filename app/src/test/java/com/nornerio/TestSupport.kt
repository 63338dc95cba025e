package com.nornerio

import android.os.Looper
import com.nornerio.db.AppDatabase
import java.time.Duration
import org.junit.After
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a new application and files, so the database singleton is closed and dropped after it.
 */
abstract class AppTest {
    @After
    fun dropDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Runs the main looper until [done] holds; Room answers on its own threads. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
