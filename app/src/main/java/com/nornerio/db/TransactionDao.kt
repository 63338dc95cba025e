/*
 * Room queries on transactionTable: listAll delivers every row as LiveData, while the other calls
 * run once; all four columns are bound as strings.
 */
package com.nornerio.db

import androidx.lifecycle.LiveData
import androidx.room.Query

interface TransactionDao {
    @Query("SELECT * FROM transactionTable")
    fun listAll():LiveData<List<Transaction>>

    /**
     * The whole IntArray binds to the IN list, so one call deletes every listed id.
     */
    @Query("DELETE FROM transactionTable WHERE id in (:ids)")
    fun delete(ids:IntArray)

    @Query("SELECT * FROM transactionTable WHERE id = :id")
    fun select(id:Int):Transaction?

    @Query("INSERT INTO transactionTable(trtime, amount, type, data) VALUES(:trTime, :amount, :type, :data)")
    fun insert(data:String, amount:String, type:String, trTime:String):Long

    @Query("UPDATE transactionTable SET trtime = :trTime, amount = :amount, type = :type, data = :data WHERE id = :aId")
    fun update(data:String, amount:String, type:String, trTime:String, aId:Int)
}
