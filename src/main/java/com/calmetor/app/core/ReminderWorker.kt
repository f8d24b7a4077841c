package com.calmetor.app.core

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** The daily reminder that MainActivity schedules: the clean streak and the rank it leads to. */
class ReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val streak = Prefs(applicationContext).cleanStreak()
        Notifications.showDailyReminder(applicationContext, streak, RankSystem.nextRank(streak))
        return Result.success()
    }
}
