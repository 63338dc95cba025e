/*
 * Holds the appointment DAO, obtained through AppDatabase.getInstance for the given application.
 */
package com.nornerio.reminders

import android.app.Application
import com.nornerio.db.AppDatabase
import com.nornerio.db.AppointmentDao

class RemindersRepository(application: Application) {
    var appointmentsDao: AppointmentDao
    init {
        // Assigned during construction, so callers never see the non-null property unset.
        appointmentsDao = AppDatabase.getInstance(application).appointmentDao()
    }
}
