/*
 * Exposes the transaction DAO of the AppDatabase instance that getInstance returns for the
 * application.
 */
package com.nornerio.expenses

import android.app.Application
import com.nornerio.db.AppDatabase

class ExpensesRepository(application: Application) {

    val transactionDao = AppDatabase.getInstance(application).transactionDao()
}
