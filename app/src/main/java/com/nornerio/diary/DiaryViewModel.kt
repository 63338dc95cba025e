/*
 * Holds diary entries for the UI by reading them through the repository's DAO, and deletes the
 * selected ids on the IO dispatcher.
 */
package com.nornerio.diary

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.nornerio.db.Diary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DiaryViewModel(application: Application) : AndroidViewModel(application) {

    private var repository = DiaryRepository(application)

    /**
     * Built on the first diary() call, so every later call returns the same LiveData.
     */
    private val list: LiveData<List<Diary>> by lazy {
        repository.diaryDao.all()
    }

    fun diary() = list

    fun delete(ids: IntArray) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.diaryDao.delete(*ids)
        }
    }
}
