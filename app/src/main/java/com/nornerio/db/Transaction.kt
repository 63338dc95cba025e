/*
 * Defines a Room entity mapping each row of tbl_transaction to an account id plus text fields for
 * data, type, time and amount.
 */
package com.nornerio.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An _id of zero lets Room generate the key on insert.
 */
@Entity(tableName = "tbl_transaction")
data class Transaction (@PrimaryKey(autoGenerate = true)@ColumnInfo(name = "_id")val _id:Int,

                        @ColumnInfo(name = "acc_id")val accId:Int?,

                        @ColumnInfo(name = "data")val data:String?,

                        @ColumnInfo(name = "type")val type:String?,

                        @ColumnInfo(name = "tr_time")val trTime:String?,

                        @ColumnInfo(name = "amount")val amount:String?)
