/*
 * Opens the app's AppDatabase from the Application and exposes its note and category DAOs.
 */
package com.nornerio.notes

import android.app.Application
import com.nornerio.db.AppDatabase
import com.nornerio.db.CategoryDao
import com.nornerio.db.NoteDao

class NotesRepository(application: Application)  {
    var noteDao: NoteDao
    var categoryDao: CategoryDao
    init {
        val db = AppDatabase.getInstance(application)
        noteDao = db.noteDao()
        categoryDao = db.categoryDao()
    }
}
