/*
 * Builds the notes screen over an empty database and checks its empty message and its title.
 */
package com.nornerio

import android.view.View
import android.widget.TextView
import com.nornerio.notes.NotesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest : AppTest() {
    @Test
    fun notesScreenShowsItsEmptyMessage() {
        val activity = Robolectric.buildActivity(NotesActivity::class.java).setup().get()
        val msg = activity.findViewById<TextView>(R.id.msg)
        // The message becomes visible only after the database answers off the main thread, so the
        // looper is run until then.
        idleUntil { msg.visibility == View.VISIBLE }
        assertEquals("No notes yet", msg.text.toString())
        assertEquals("Notes", activity.title)
    }
}
