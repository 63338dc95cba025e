/*
 * Opens one shared Room database for notes, diary entries, transactions, appointments and
 * categories, and hands out a DAO per table. getInstance builds it once and caches it. The build
 * registers DbMigration steps from versions 1–6 up to 7 and from 7 to 8, plus a create callback
 * that seeds category row 0.
 */
package com.nornerio.db

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import com.nornerio.core.AssistantService

@Database(entities = [Note::class, Diary::class, Transaction::class, Appointment::class, Category::class], version = 8, exportSchema = true)
@TypeConverters(Converters::class)
abstract class AppDatabase: RoomDatabase() {

    abstract fun noteDao(): NoteDao
    abstract fun diaryDao(): DiaryDao
    fun transactionDao(): TransactionDao = TransactionDao_Impl(this)
    abstract fun appointmentDao(): AppointmentDao
    abstract fun categoryDao():CategoryDao

    companion object {
        // get single instance of the database in this app
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {

            // The volatile read skips the lock once the database is built. The second check inside
            // the lock stops two threads that both saw null from building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also {
                    INSTANCE = it
                }
            }
        }

        private fun buildDatabase(context: Context):AppDatabase{
            // Passed only to the migrations ending at 7, which call it after moving the data. It
            // starts AssistantService, as a foreground service from Android O on.
            val startAssistantService: () -> Unit = {
                val intent = Intent(context, AssistantService::class.java)
                intent.action = Intent.ACTION_BOOT_COMPLETED

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
            return Room.databaseBuilder(context,
                AppDatabase::class.java, "personalasistdb")
                .addMigrations(
                    DbMigration(1,7, startAssistantService),
                    DbMigration(2,7, startAssistantService),
                    DbMigration(3,7, startAssistantService),
                    DbMigration(4,7, startAssistantService),
                    DbMigration(5,7, startAssistantService),
                    DbMigration(6,7, startAssistantService),
                    DbMigration(7, 8, null)
                )
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        // Runs only when the file is first created, so upgraded installs get row 0
                        // from DbMigration instead. The color is stored as the decimal text of the
                        // ARGB int from Color.parseColor, here -10461088.
                        db.execSQL("INSERT INTO tbl_category(_id, name, color) VALUES (0, 'Uncategorised', '${Color.parseColor("#606060")}');")
                    }
                })
                .build()
        }
    }
}
