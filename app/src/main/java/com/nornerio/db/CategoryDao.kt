/*
 * Queries over tbl_category. names and all leave out the seeded 'Uncategorised' row 0, so callers
 * see only user categories.
 */
package com.nornerio.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

@Dao
interface CategoryDao {
    @Query("INSERT INTO tbl_category(name, color) VALUES (:name, :color)")
    fun insert(name: String, color: String): Long

    @Query("select * from tbl_category where _id=:id")
    fun select(id:Int):Category?

    @Query("select name from tbl_category where name != 'Uncategorised' order by _id")
    fun names(): List<String>

    @Query("select * from tbl_category where name != 'Uncategorised' order by _id")
    fun all(): LiveData<List<Category>>

    /**
     * Notes keep this id, so run NoteDao.removeCategory first to move them to 0.
     */
    @Query("delete from tbl_category where _id=:id")
    suspend fun delete(id:Int)
}
