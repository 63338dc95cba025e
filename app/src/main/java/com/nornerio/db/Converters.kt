package com.nornerio.db

import androidx.room.TypeConverter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Converters {
    /**
     * SimpleDateFormat keeps state while it works, and each Converters instance owns its own copy.
     * A DAO shares one instance between its query threads, so the methods using it are synchronized.
     */
    private val dateTimeFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    @TypeConverter
    @Synchronized
    fun fromString(value: String): Date {

        // Text that cannot be parsed becomes the current time, so a bad row does not fail the
        // read.
        return try {
            dateTimeFormat.parse(value)
        }catch (pEx: ParseException){
            pEx.printStackTrace()
            Date()
        }
    }

    @TypeConverter
    @Synchronized
    fun fromDate(value: Date): String {
        return dateTimeFormat.format(value)
    }

    /**
     * This pair keeps full milliseconds; the text pair drops seconds.
     */
    @TypeConverter
    fun fromLong(value: Long):Date{
        return Date(value)
    }

    @TypeConverter
    fun fromDateToLong(value: Date):Long{
        return value.time
    }
}

/**
 * tbl_note's created and modified default to SQLite's CURRENT_TIMESTAMP, so Note reads and writes
 * them in that form: 'yyyy-MM-dd HH:mm:ss' in UTC. Text in the other tables' form is still read.
 * Synchronized for the same reason as Converters.
 */
class NoteDateConverters {
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    @TypeConverter
    @Synchronized
    fun fromString(value: String): Date {
        return try {
            timestampFormat.parse(value)!!
        } catch (pEx: ParseException) {
            Converters().fromString(value)
        }
    }

    @TypeConverter
    @Synchronized
    fun fromDate(value: Date): String {
        return timestampFormat.format(value)
    }
}
