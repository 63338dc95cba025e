/*
 * Room row for tbl_diary. create_date is kept as plain text and is not converted.
 */
package com.nornerio.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tbl_diary")
data class Diary(@PrimaryKey(autoGenerate = true) val _id: Int, val data: String?, @ColumnInfo(name = "create_date") val createDate: String?)
