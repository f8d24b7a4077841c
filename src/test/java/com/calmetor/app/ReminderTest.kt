package com.calmetor.app

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The reminder that MainActivity schedules comes once its delay has passed on the phone's
 * clock. WorkManager reads the wall clock, so it is instrumented to read Robolectric's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.work"])
class ReminderTest {

    private fun reminderAfterLaunch(cleanDaysUpToYesterday: Int): String {
        Phone.cleanDays(1L..cleanDaysUpToYesterday)
        Phone.licensed()
        val activity = Phone.launch().pause().stop().get()
        // WorkManager has stored and scheduled the work once it can answer about it.
        WorkManager.getInstance(activity).getWorkInfosForUniqueWork("forged_daily_reminder").get()
        Phone.idle(Duration.ofHours(18).plusMinutes(1))
        val nm = shadowOf(activity.getSystemService(NotificationManager::class.java))
        Phone.until { nm.allNotifications.isNotEmpty() }
        return nm.allNotifications.single().extras.getString(Notification.EXTRA_TEXT)!!
    }

    @Test
    fun reminderTellsTheStreakAndTheDaysToTheNextRank() {
        assertEquals("Day 2. Mark today clean — 1 to IMMUNIS. Hold the line.", reminderAfterLaunch(2))
    }

    @Test
    fun reminderWithTheLastRankHeld() {
        assertEquals("Day 365. FORGED. Mark today and keep the chain unbroken.", reminderAfterLaunch(365))
    }
}
