/*
 * Gives the UI the transaction list from the repository's DAO and deletes the selected ids.
 */
package com.nornerio.expenses

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.nornerio.db.Transaction
import kotlinx.coroutines.launch

class ExpenseViewModel(application: Application) : AndroidViewModel(application) {

    private var repository = ExpensesRepository(application)

    private lateinit var list: LiveData<List<Transaction>>

    /**
     * list is only assigned inside a coroutine on viewModelScope, so transactions() relies on that
     * coroutine having run first.
     */
    init {
        viewModelScope.launch {
            list = repository.transactionDao.listAll()
        }
    }

    fun transactions() = list

    fun delete(ids: IntArray) {
        // Hands the whole array to the DAO without launching a coroutine.
        repository.transactionDao.delete(ids)
    }
}
