/*
 * Writes a database file in an older schema with plain SQLite, then reaches it through the app's
 * DAOs, which makes Room open and migrate it. Each test then checks that the old rows survive with
 * their values. The file must be written before a test's first db call, because that call opens
 * the database. AppTest drops the open instance after each test, so the next test opens its own
 * file.
 */
package com.nornerio.db

import android.database.sqlite.SQLiteDatabase
import com.nornerio.AppTest
import java.text.SimpleDateFormat
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MigrationTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Formatting the migrated dates in UTC reproduces the stored text, such as '2020-01-01
     * 10:00:00', whatever the machine's zone.
     */
    private val dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun writeOldFile(version: Int, vararg sql: String) {
        // This is the file name the app's database opens; the databases directory may not exist
        // yet in a fresh test application.
        val file = app.getDatabasePath("personalasistdb").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            sql.forEach { db.execSQL(it) }
            // Sets SQLite's user_version, which Room reads to choose the migrations to run.
            db.version = version
        }
    }

    @Test
    fun version6FileOpensAs8WithItsRows() {
        // Version 6 uses the old table names and columns such as awhen and timebefore, and has no
        // category table.
        writeOldFile(6,
            "CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)",
            "INSERT INTO notes(data) VALUES ('old note')",
            "CREATE TABLE diary (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, create_date TEXT)",
            "INSERT INTO diary(data, create_date) VALUES ('old day', '2020-01-01')",
            "CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, acc_id INTEGER, data TEXT, awhen TEXT, type TEXT, amount TEXT)",
            "INSERT INTO transactions(acc_id, data, awhen, type, amount) VALUES (1, 'rent', '01/02/2020 10:00', 'Debit', '500.0')",
            "CREATE TABLE apointments (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, timebefore TEXT, type INTEGER, awhen TEXT)",
            "INSERT INTO apointments(title, timebefore, type, awhen) VALUES ('dentist', '900000', 1, '05/03/2020 09:30')")

        assertEquals("old note", db { noteDao().select(1)!!.data })
        assertEquals("old day", db { diaryDao().selectByDate("2020-01-01")!!.data })
        val transaction = db { transactionDao().select(1)!! }
        assertEquals(listOf("rent", "Debit", "500.0", "01/02/2020 10:00"),
            listOf(transaction.data, transaction.type, transaction.amount, transaction.trTime))
        val appointment = db { appointmentDao().select("05/03/2020")!!.single() }
        assertEquals("dentist", appointment.title)
        // Parsed in the default zone, so the alarm time is checked as local time, unlike the UTC
        // note dates.
        assertEquals(SimpleDateFormat("dd/MM/yyyy HH:mm").parse("05/03/2020 09:30"), appointment.alarmDate)
        // Version 6 has no category table, yet category 0 named Uncategorised still comes out of
        // the migration.
        assertEquals("Uncategorised", db { categoryDao().select(0)!!.name })
    }

    @Test
    fun version7FileOpensAs8WithItsRows() {
        // Version 7 already has the tbl_ names; the note keeps an explicit _id 4 and category 1,
        // and Work is the only user category.
        writeOldFile(7,
            "CREATE TABLE tbl_note ( _id INTEGER PRIMARY KEY autoincrement NOT NULL , data TEXT, category INTEGER NOT NULL DEFAULT 0, created TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, modified TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)",
            "INSERT INTO tbl_note(_id, data, category, created, modified) VALUES (4, 'kept note', 1, '2020-01-01 10:00:00', '2020-02-01 10:00:00')",
            "CREATE TABLE tbl_diary ( _id INTEGER PRIMARY KEY autoincrement NOT NULL, data TEXT, create_date TEXT)",
            "CREATE TABLE tbl_transaction ( _id INTEGER PRIMARY KEY autoincrement NOT NULL , data TEXT, acc_id INTEGER, tr_time TEXT, type TEXT, amount TEXT)",
            "INSERT INTO tbl_transaction(data, tr_time, type, amount) VALUES ('salary', '01/02/2020 10:00', 'Credit', '900.0')",
            "CREATE TABLE tbl_appointments ( _id INTEGER PRIMARY KEY autoincrement NOT NULL , title TEXT, alarm_time TEXT NOT NULL, type INTEGER NOT NULL, time_before TEXT DEFAULT 0, status INTEGER NOT NULL DEFAULT 1, category INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE tbl_category ( _id INTEGER PRIMARY KEY autoincrement NOT NULL, name TEXT NOT NULL, color TEXT NOT NULL)",
            "CREATE UNIQUE INDEX index_tbl_category_name ON tbl_category(name)",
            "INSERT INTO tbl_category(name, color) VALUES ('Work', '-1')")

        // Selected by 4, which shows the migration keeps ids instead of renumbering them.
        val note = db { noteDao().select(4)!! }
        assertEquals(listOf("kept note", 1, "2020-01-01 10:00:00", "2020-02-01 10:00:00"),
            listOf(note.data, note.category, dateTime.format(note.createdDate), dateTime.format(note.modifiedDate)))
        assertEquals("salary", db { transactionDao().select(1)!!.data })
        // names() gives just Work while select(0) still finds Uncategorised, so the default row is
        // not among the names.
        assertEquals(listOf("Work"), db { categoryDao().names() })
        assertEquals("Uncategorised", db { categoryDao().select(0)!!.name })
    }
}
