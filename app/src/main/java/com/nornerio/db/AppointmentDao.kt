/*
 * Room queries over tbl_appointments: a live list by alarm time, prefix lookups on the date text,
 * inserts, status updates and deletes by id.
 */
package com.nornerio.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AppointmentDao {

    @Query("SELECT * FROM tbl_appointments ORDER BY alarm_time")
    fun list(): LiveData<List<Appointment>>

    /**
     * Prefix match on the stored alarm_time text, so passing a leading piece of that text returns
     * every row that starts with it.
     */
    @Query("SELECT * FROM tbl_appointments WHERE alarm_time LIKE :dt|| '%' ORDER BY alarm_time")
    suspend fun select(dt: String): List<Appointment>?

    @Insert
    fun insert(appointment: Appointment): Long

    @Query("SELECT * FROM tbl_appointments WHERE type = 5 ORDER BY alarm_time DESC LIMIT 1")
    suspend fun selectRecurrent(): List<Appointment>?

    @Query("UPDATE tbl_appointments SET status = :status WHERE _id =:aId ")
    suspend fun updateAppointment(aId: Int, status: Int)

    @Query("select count(*) from tbl_appointments where alarm_time like :dt||'%'")
    suspend fun count(dt: String):Int

    @Query("DELETE FROM tbl_appointments WHERE _id IN (:ids)")
    suspend fun delete(ids: IntArray)

    /**
     * Not suspend and not LiveData, so Room rejects a call on the main thread. Only rows with type
     * above 0 come back, newest id first.
     */
    @Query("select title from tbl_appointments where type  > 0 order by _id desc")
    fun titles(): List<String>?
}
