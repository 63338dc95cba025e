package com.nornerio.db

import androidx.lifecycle.LiveData
import androidx.room.Query

interface TransactionDao {
    /**
     * LiveData emits again whenever tbl_transaction changes.
     */
    @Query("SELECT * FROM tbl_transaction")
    fun listAll():LiveData<List<Transaction>>

    /**
     * An empty array matches no rows, so nothing is deleted.
     */
    @Query("DELETE FROM tbl_transaction WHERE _id in (:ids)")
    fun delete(ids:IntArray)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM tbl_transaction WHERE _id = :id")
    fun select(id:Int):Transaction?

    @Query("INSERT INTO tbl_transaction(tr_time, amount, type, data) VALUES(:trTime, :amount, :type, :data)")
    fun insert(data:String, amount:String, type:String, trTime:String):Long

    /**
     * Rows that don't match aId are left unchanged, and acc_id is never updated here.
     */
    @Query("UPDATE tbl_transaction SET tr_time = :trTime, amount = :amount, type = :type, data = :data WHERE _id = :aId")
    fun update(data:String, amount:String, type:String, trTime:String, aId:Int)
}
