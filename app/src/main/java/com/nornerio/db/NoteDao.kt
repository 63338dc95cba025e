/*
 * Queries over tbl_note: a live list by last change, lookups, counts per category, inserts that
 * take the columns' date defaults, and category reassignment.
 */
package com.nornerio.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update

@Dao
interface NoteDao {

    @Query("SELECT * FROM tbl_note ORDER BY modified DESC")
    fun all(): LiveData<List<Note>>

    @Query("SELECT * FROM tbl_note WHERE _id = :id")
    suspend fun select(id: Int): Note?

    @Query("select count(*) from tbl_note where category=:catId")
    suspend fun countByCategory(catId: Int): Int

    @Update
    fun update(note: Note)

    @Query("INSERT INTO tbl_note(data, category) VALUES (:data, :category)")
    suspend fun insert(data:String?, category:Int): Long

    /**
     * Moves every note in category id to row 0. Call this before CategoryDao.delete.
     */
    @Query("UPDATE tbl_note SET category = 0 WHERE category = :id")
    suspend fun removeCategory(id: Int)

    @Query("DELETE FROM tbl_note WHERE _id IN (:ids)")
    fun delete(vararg ids: Int)
}
