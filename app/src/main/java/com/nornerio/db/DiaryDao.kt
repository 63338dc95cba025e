/*
 * Queries over tbl_diary: a live list newest first, lookup by id or date prefix, insert, update,
 * and delete by ids.
 */
package com.nornerio.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update

@Dao
interface DiaryDao {
    @Query("SELECT _id, data, create_date FROM tbl_diary ORDER BY create_date DESC")
    fun all(): LiveData<List<Diary>>

    /**
     * A null createDate makes the LIKE pattern null, which matches no row, so null comes back.
     */
    @Query("SELECT * FROM tbl_diary WHERE create_date LIKE :createDate || '%' LIMIT 1")
    fun selectByDate(createDate: String?): Diary?

    @Query("SELECT * FROM tbl_diary WHERE _id = :id")
    fun select(id: Int): Diary?

    @Query("INSERT INTO tbl_diary(data, create_date) VALUES (:data, :createDate)")
    fun insert(data: String?, createDate: String?): Long

    @Update
    fun update(diary: Diary)

    @Query("DELETE FROM tbl_diary WHERE _id IN (:ids)")
    fun delete(vararg ids: Int)
}
