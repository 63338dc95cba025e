/*
 * Moves data from the old tables notes, diary, transactions and apointments into the tbl_ tables
 * Room expects, and brings tbl_note to its current columns. One class serves every registered
 * step, and migrate picks its work from the start and end versions. A step crossing from 6 to 7
 * copies and drops all old tables, creates tbl_category with row 0, and then calls the callback.
 * The 7 to 8 step only rebuilds tbl_note and adds row 0 if it is missing.
 */
package com.nornerio.db

import android.database.SQLException
import android.graphics.Color
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class DbMigration(startVersion: Int, endVersion: Int, private val callback: (() ->Unit)?) : Migration(startVersion, endVersion) {
    private val createTableAppointments = "CREATE TABLE IF NOT EXISTS tbl_appointments ( _id INTEGER PRIMARY KEY autoincrement NOT NULL , title TEXT, alarm_time TEXT NOT NULL, type INTEGER NOT NULL, time_before TEXT DEFAULT 0, status INTEGER NOT NULL DEFAULT 1, category INTEGER NOT NULL DEFAULT 0);"
    /**
     * Old columns map by position: timebefore goes to time_before and awhen to alarm_time. status
     * and category take their defaults of 1 and 0.
     */
    private val copyTableAppointments = "INSERT INTO tbl_appointments(title, time_before, type, alarm_time) SELECT  title, timebefore, type, awhen FROM apointments;"

    private val createTableNotes = "CREATE TABLE IF NOT EXISTS tbl_note ( _id INTEGER PRIMARY KEY autoincrement NOT NULL , data TEXT, category INTEGER NOT NULL DEFAULT 0, created TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, modified TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP);"
    /**
     * Only data is copied, so notes get new ids, and created and modified are stamped with the
     * migration time.
     */
    private val copyTableNotes = "INSERT INTO tbl_note(data) SELECT data FROM notes;"

    private val renameTableNote = "ALTER TABLE tbl_note RENAME TO tbl_note_1;"
    /**
     * Copies ids, categories and dates as they are, so references to note ids survive the rebuild.
     */
    private val copyTableNote1ToNote = "INSERT INTO tbl_note(_id, data, category, created, modified) SELECT _id, data, category, created, modified FROM tbl_note_1;"

    private val createTableDiary = "CREATE TABLE IF NOT EXISTS tbl_diary ( _id INTEGER PRIMARY KEY autoincrement NOT NULL, data TEXT, create_date TEXT);"
    private val copyTableDiary = "INSERT INTO tbl_diary(data, create_date) SELECT  data, create_date FROM diary;"

    private val createTableTransaction = "CREATE TABLE IF NOT EXISTS tbl_transaction ( _id INTEGER PRIMARY KEY autoincrement NOT NULL , data TEXT, acc_id INTEGER, tr_time TEXT, type TEXT, amount TEXT);"
    private val copyTableTransaction = "INSERT INTO tbl_transaction( acc_id, data, tr_time, type, amount) SELECT  acc_id, data, awhen, type, amount FROM transactions;"

    /**
     * There is no IF NOT EXISTS here, so this statement fails if tbl_category already exists.
     */
    private val createTableCategory = "CREATE TABLE tbl_category ( _id INTEGER PRIMARY KEY autoincrement NOT NULL, name TEXT NOT NULL, color TEXT NOT NULL);"
    /**
     * INSERT OR IGNORE leaves an existing row 0, or a row already named 'Uncategorised',
     * untouched.
     */
    private val copyTableCategory = "INSERT OR IGNORE INTO tbl_category(_id, name, color) VALUES (0, 'Uncategorised', '${Color.parseColor("#606060")}');"

    override fun migrate(database: SupportSQLiteDatabase) {
        // With the registered steps, this covers starts 1 to 6, each ending at 7.
        if (startVersion <= 6 && endVersion > 6){
            database.execSQL(createTableNotes)
            database.execSQL(copyTableNotes)
            database.execSQL("DROP table notes;")

            database.execSQL(createTableDiary)
            database.execSQL(copyTableDiary)
            database.execSQL("DROP table diary;")

            database.execSQL(createTableTransaction)
            database.execSQL(copyTableTransaction)
            database.execSQL("DROP table transactions;")

            database.execSQL(createTableAppointments)
            database.execSQL(copyTableAppointments)
            database.execSQL("DROP table apointments;")

            database.execSQL(createTableCategory)
            database.execSQL("CREATE UNIQUE INDEX index_tbl_category_name ON tbl_category(name);")
            database.execSQL(copyTableCategory)

            // Rebuilds tbl_note with the current columns, carrying over each note's id, category
            // and dates.
            database.execSQL(renameTableNote)
            database.execSQL(createTableNotes)
            database.execSQL(copyTableNote1ToNote)
            database.execSQL("DROP table tbl_note_1;")

            // The callback is null for the 7 to 8 step, so only steps ending at 7 start the
            // service.
            callback?.invoke()
        }

        if (startVersion == 7 && endVersion > 7){
            database.execSQL(renameTableNote)
            database.execSQL(createTableNotes)
            database.execSQL(copyTableNote1ToNote)
            database.execSQL("DROP table tbl_note_1;")

            // Adds row 0 unless it is there already. A failure here is logged, and the migration
            // goes on without the category row.
            try {
                database.execSQL(copyTableCategory)
            }catch (ex: SQLException){
                ex.printStackTrace()
            }

        }
    }
}
