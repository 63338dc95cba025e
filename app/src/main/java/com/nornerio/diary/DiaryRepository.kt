/*
 * Holds the diaryDao taken from AppDatabase.getInstance when the repository is constructed.
 */
package com.nornerio.diary

import android.app.Application
import com.nornerio.db.AppDatabase
import com.nornerio.db.DiaryDao

class DiaryRepository(application:Application) {
    var diaryDao:DiaryDao = AppDatabase.getInstance(application).diaryDao()

}
