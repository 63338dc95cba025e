/*
 * Room row for tbl_appointments. Its columns and defaults match the table DbMigration creates, and
 * a new row gets status 1 and category 0.
 */
package com.nornerio.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "tbl_appointments")
data class Appointment (
    @PrimaryKey(autoGenerate = true) val _id: Int=0,
    val title: String?,
    @ColumnInfo(name = "alarm_time") val alarmDate: Date,
    val type: Int,
    @ColumnInfo(name= "time_before") val timeBefore: String?,
    val status: Int = 1,
    val category: Int = 0
)
