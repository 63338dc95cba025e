/*
 * Room row for tbl_category. The unique index on name makes inserting a second category with an
 * existing name fail.
 */
package com.nornerio.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "tbl_category", indices = [Index(value = ["name"], unique = true)])
data class Category(
    @PrimaryKey(autoGenerate = true) val _id: Int,
    @ColumnInfo var name: String,
    @ColumnInfo(name = "color") val color: String
)
