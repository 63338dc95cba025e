package com.nornerio

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.nornerio.db.AppDatabase
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a new application and files, so the singletons that keep the last test's application (the
 * database, the view model factory) are dropped after it.
 */
abstract class AppTest {
    @After
    fun dropDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        // Opened first: closing while a query thread opens the file deadlocks Room 2.6.1 (close holds its close lock
        // and waits for the open's process lock; the open waits for the close lock).
        (field.get(null) as AppDatabase?)?.apply { openHelper.writableDatabase }?.close()
        field.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs [block] on the app's database off the main thread, where Room allows blocking calls. */
    fun <T> db(block: suspend AppDatabase.() -> T) =
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(RuntimeEnvironment.getApplication()).block() }

    /** The fragment that [activity] shows under [tag], once it has its view. */
    fun shownFragment(activity: FragmentActivity, tag: String): Fragment {
        idleUntil { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag)!!
    }

    /**
     * A finger held on [view] past the long-press timeout, then lifted (performLongClick sends no click after it). The
     * looper runs task by task, so the finger lifts as the long press registers, before the row is redrawn.
     */
    fun longPress(view: View) {
        val looper = shadowOf(Looper.getMainLooper())
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        while (SystemClock.uptimeMillis() < down + ViewConfiguration.getLongPressTimeout()) looper.runOneTask()
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        looper.idle()
    }

    /**
     * Runs the main looper until [done] holds; Room answers on its own threads. Robolectric draws Material shapes
     * slowly (one frame can take seconds), hence the long bound.
     */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
