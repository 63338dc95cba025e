/*
 * Keeps the note and category lists a screen observes, loaded through a NotesRepository built from
 * the application, and deletes notes by id away from the main thread.
 */
package com.nornerio.notes

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.nornerio.db.Category
import com.nornerio.db.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NoteViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repository: NotesRepository
    private lateinit var notes: LiveData<List<Note>>
    private lateinit var categories: LiveData<List<Category>>

    init {
        repository = NotesRepository(application)
        viewModelScope.launch {
            notes = repository.noteDao.all()
            categories = repository.categoryDao.all()
        }
    }

    fun notes() = notes
    fun categories() = categories

    fun delete(ids: IntArray) {
        // Spreads the ids into the DAO's vararg delete on the IO dispatcher; viewModelScope
        // cancels this job once the model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            repository.noteDao.delete(*ids)
        }
    }
}
