/*
 * Drives MainActivity in Robolectric as a person would. Most tests seed storage through Phone,
 * then launch the app, click views and read back texts, colours, dialogs, notifications and
 * WorkManager state. Phone.idle moves the main looper's clock forward so the screen's timed
 * refresh runs. Phone.until pumps the looper while the licence check works off the main thread.
 * Tests that need the main screen call Phone.licensed before launch; the ones that skip it, or
 * store a stale check, meet the unlock dialog instead.
 */
package com.calmetor.app

import android.Manifest
import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calmetor.app.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Returns the text as a String, so assertions compare plain strings rather than a
     * CharSequence.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the first cell whose text is the day number; first throws if no cell in the month
     * grid carries it.
     */
    private fun MainActivity.calendarCell(day: Int): TextView {
        val grid = findViewById<LinearLayout>(R.id.calendarContainer)
        // The search starts at child 1 because child 0 is the weekday header row that
        // weekdayHeader reads.
        return (1 until grid.childCount).map { grid.getChildAt(it) as ViewGroup }
            .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
            .first { it.text == day.toString() }
    }

    /**
     * The first label of the calendar's top row, whose text colour shows which theme is applied.
     */
    private fun MainActivity.weekdayHeader() =
        (findViewById<LinearLayout>(R.id.calendarContainer).getChildAt(0) as ViewGroup).getChildAt(0) as TextView

    @Test
    fun launchShowsTheScreenRefreshesItAndSchedulesTheReminder() {
        // A fresh licence keeps the unlock dialog away, which the final dialog check relies on.
        Phone.licensed()
        val a = Phone.launch().get()
        assertEquals(R.style.Theme_Forged, a.packageManager.getActivityInfo(a.componentName, 0).themeResource)
        assertEquals(a.getString(R.string.shield_down), a.text(R.id.statusText))
        // With no clean days the streak is 0 and the rank RECRUIT; progress counts 1 day to
        // LEGIONARY, its first day minus the streak (1 − 0).
        assertEquals("0", a.text(R.id.streakNumber))
        assertEquals("RECRUIT", a.text(R.id.rankName))
        assertEquals("0 clean · 1 day to LEGIONARY", a.text(R.id.rankProgress))
        assertEquals("FORGED", a.text(R.id.wordmarkText))
        assertEquals(a.getString(R.string.request_disable), a.text(R.id.gateText))
        // The month's last day must have a cell, so the grid covers the whole current month.
        assertEquals(LocalDate.now().lengthOfMonth().toString(), a.calendarCell(LocalDate.now().lengthOfMonth()).text)
        assertNotNull(a.getSystemService(NotificationManager::class.java).getNotificationChannel("forged_milestones"))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        // The reminder is unique work under this name; single() fails on zero entries or on more
        // than one.
        val work = WorkManager.getInstance(a).getWorkInfosForUniqueWork("forged_daily_reminder").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertTrue(Phone.dialog().isEmpty())

        // The screen refreshes every second from what is stored.
        Phone.cleanDays(listOf(1L))
        Phone.idle(Duration.ofSeconds(1))
        assertEquals("1", a.text(R.id.streakNumber))
    }

    @Test
    fun unlockNeedsAnEmailAndARefusedCheckKeepsTheDialog() {
        // No licence is stored, so launch opens the unlock dialog.
        val a = Phone.launch().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("UNLOCK FORGED" in Phone.dialog())
        // Back does not dismiss the dialog: the app stays locked.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)

        val input = Phone.find(dialog.window!!.decorView, EditText::class.java)!!
        // Masking keeps only the class bits, so variation flags do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, input.inputType and InputType.TYPE_MASK_CLASS)
        val unlock = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // An address without an at-sign is refused on the spot with a toast, before any check
        // starts.
        input.setText("no-at-sign")
        unlock.performClick()
        assertEquals("Enter a valid email.", ShadowToast.getTextOfLatestToast())

        input.setText("buyer@example.com")
        unlock.performClick()
        // While the check runs, the button shows CHECKING…; the later assertions show it is
        // restored once the refusal arrives.
        assertEquals("CHECKING…", unlock.text)
        Phone.until { "No active purchase found" in Phone.dialog() }
        assertTrue(unlock.isEnabled)
        assertEquals("UNLOCK", unlock.text)
        assertTrue(dialog.isShowing)
        // A refused check stores no licence.
        assertFalse(Prefs(a).licensed)
    }

    @Test
    fun aFailedRecheckRevokesTheLicence() {
        // Verified at 1 ms after the epoch, far more than seven days ago, so launch re-checks this
        // licence.
        Phone.prefs.run { licensed = true; licenseEmail = "buyer@example.com"; lastVerifyAt = 1L }
        Phone.launch()
        Phone.until { "UNLOCK FORGED" in Phone.dialog() }
        // The failed re-check clears the stored licence as well as showing the unlock dialog.
        assertFalse(Phone.prefs.licensed)
    }

    @Test
    fun themeToggleFlipsStoresAndRecolours() {
        Phone.licensed()
        val a = Phone.launch().get()
        val toggle = a.findViewById<TextView>(R.id.themeToggle)
        // The app opens in midnight; the toggle's label names the theme a tap switches to.
        assertEquals("☀ DAYLIGHT", toggle.text)
        toggle.performClick()
        assertTrue(Prefs(a).daylight)
        assertEquals("☾ MIDNIGHT", toggle.text)
        // Daylight paints the scroll root and the weekday header with these fixed colours;
        // midnight returns them to the resource colours.
        assertEquals(0xFFF6F4F0.toInt(), (a.findViewById<ViewGroup>(R.id.rootScroll).background as ColorDrawable).color)
        assertEquals(0xFF6E6A78.toInt(), a.weekdayHeader().currentTextColor)
        toggle.performClick()
        assertFalse(Prefs(a).daylight)
        assertEquals(a.getColor(R.color.forged_black), (a.findViewById<ViewGroup>(R.id.rootScroll).background as ColorDrawable).color)
        assertEquals(a.getColor(R.color.forged_grey), a.weekdayHeader().currentTextColor)
    }

    @Test
    fun markTodayCountsRanksUpOnceAndUnmarks() {
        Phone.licensed()
        val a = Phone.launch().get()
        val mark = a.findViewById<Button>(R.id.markTodayButton)
        mark.performClick()
        // Marking today makes the streak 1, which reaches LEGIONARY; IMMUNIS begins at 3, so 2
        // days remain.
        assertEquals("✓  TODAY MARKED — HOLD", mark.text)
        assertEquals("LEGIONARY", a.text(R.id.rankName))
        assertEquals("1 clean · 2 days to IMMUNIS", a.text(R.id.rankProgress))
        val today = a.calendarCell(LocalDate.now().dayOfMonth)
        assertEquals(a.getColor(R.color.forged_violet), (today.background as ColorDrawable).color)
        // Reaching a rank shows a celebration dialog and posts exactly one notification.
        assertTrue("⚒  NEW RANK  ⚒" in Phone.dialog())
        val notification = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(R.drawable.ic_launcher_foreground, notification.smallIcon.resId)
        Phone.idle(Duration.ofSeconds(1))
        assertEquals("1", a.text(R.id.streakNumber))

        ShadowDialog.getLatestDialog().dismiss()
        // A second tap unmarks today: the streak falls to 0 and the rank back to RECRUIT.
        mark.performClick()
        assertEquals("MARK TODAY CLEAN", mark.text)
        assertEquals("RECRUIT", a.text(R.id.rankName))
        // The rank comes back, but it was held before: no second celebration.
        mark.performClick()
        assertEquals("LEGIONARY", a.text(R.id.rankName))
        assertTrue(Phone.dialog().isEmpty())
    }
}
