/*
 * Gives a reminders screen the appointment list as LiveData and writes changes through the
 * repository's DAO on the IO dispatcher. After each update or delete it sends ACTION_UPDATE to
 * AssistantService, so the service is told only after the database write has returned.
 */
package com.nornerio.reminders

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.nornerio.core.AssistantService
import com.nornerio.db.Appointment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReminderViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Assigned by the init coroutine. Calling appointments() before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appointments: LiveData<List<Appointment>>

    private var repository = RemindersRepository(application)

    init {
        viewModelScope.launch {
            appointments = repository.appointmentsDao.list()
        }
    }

    fun appointments(): LiveData<List<Appointment>> = appointments

    fun updateAppointment(_id: Int, value: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.appointmentsDao.updateAppointment(_id, value)

            callUpdateService()
        }
    }

    fun delete(ids: IntArray) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.appointmentsDao.delete(ids)

            callUpdateService()
        }
    }

    /**
     * Its callers run on the IO dispatcher, so it switches to the main thread to start the
     * service. From Android 8 on, the service is started as a foreground service.
     */
    internal suspend fun callUpdateService() {

        withContext(Dispatchers.Main) {
            val application = getApplication<Application>()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val intent = Intent(application, AssistantService::class.java)
                intent.action = "com.nornerio.ACTION_UPDATE"
                application.startForegroundService(intent)

            } else {

                val intent = Intent(application, AssistantService::class.java)
                intent.action = "com.nornerio.ACTION_UPDATE"
                application.startService(intent)

            }
        }

    }

}
