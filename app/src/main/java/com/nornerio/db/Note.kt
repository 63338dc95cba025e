package com.nornerio.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import java.util.Date

/**
 * created and modified take column defaults on NoteDao.insert, and are read and written in that
 * default's form. category 0 is the seeded default row.
 */
@Entity(tableName = "tbl_note")
data class Note (
    @PrimaryKey(autoGenerate = true) val _id: Int=0,
    @ColumnInfo(name = "data") var data: String?,
    @ColumnInfo var category: Int,
    @field:TypeConverters(NoteDateConverters::class)
    @ColumnInfo(name = "created", defaultValue = "CURRENT_TIMESTAMP") val createdDate: Date,
    @field:TypeConverters(NoteDateConverters::class)
    @ColumnInfo(name = "modified", defaultValue = "CURRENT_TIMESTAMP") var modifiedDate: Date
)
