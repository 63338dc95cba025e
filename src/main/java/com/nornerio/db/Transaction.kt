package com.nornerio.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transactionTable")
data class Transaction (@PrimaryKey(autoGenerate = true)@ColumnInfo(name = "id")val _id:Int,

                        @ColumnInfo(name = "acc_id")val accId:Int?,

                        @ColumnInfo(name = "data")val data:String?,

                        @ColumnInfo(name = "type")val type:String?,

                        @ColumnInfo(name = "trtime")val trTime:String?,

                        @ColumnInfo(name = "amount")val amount:String?)
