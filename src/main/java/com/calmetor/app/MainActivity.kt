/*
 * Runs the app's main screen: it keeps persistent state in Prefs, starts and stops
 * ForgedVpnService through START and STOP intent actions, and draws rank, streak and a month
 * calendar from RankSystem and the stored checked days. Turning the shield on first needs a
 * license: the app either shows a blocking unlock dialog or re-verifies in the background. Turning
 * it off passes through a timed gate. A first gate tap stores a request time, and PANIC or a new
 * start clears it. Only a tap after GATE_MILLIS has passed banks the best streak, releases device
 * admin and sends STOP. Between onResume and onPause, a one-second ticker keeps the status and
 * countdown current.
 */
package com.calmetor.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.calmetor.app.core.ForgedAdminReceiver
import com.calmetor.app.core.LicenseManager
import com.calmetor.app.core.Notifications
import com.calmetor.app.core.Prefs
import com.calmetor.app.core.RankSystem
import com.calmetor.app.core.ReminderWorker
import com.calmetor.app.vpn.ForgedVpnService
import java.time.LocalDate
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var statusText: TextView
    private lateinit var streakNumber: TextView
    private lateinit var gateText: TextView
    private lateinit var toggleButton: Button
    private lateinit var panicButton: Button
    private lateinit var rootScroll: ScrollView
    private lateinit var wordmarkText: TextView
    private lateinit var streakLabel: TextView
    private lateinit var themeToggle: TextView

    private lateinit var rankName: TextView
    private lateinit var rankSubtitle: TextView
    private lateinit var rankProgress: TextView
    private lateinit var calendarContainer: LinearLayout
    private lateinit var markTodayButton: Button

    /**
     * Bound to the main looper, so the ticker's UI updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms after each refresh; onPause removes it, so the loop only runs
     * while the activity is in the foreground.
     */
    private val ticker = object : Runnable {
        override fun run() { updateUi(); handler.postDelayed(this, 1000) }
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; the shield starts only when the system VPN consent screen returns
     * RESULT_OK.
     */
    private val vpnConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> if (result.resultCode == RESULT_OK) startShield() }

    /**
     * onPanic shows one of these at random.
     */
    private val quotes = listOf(
        "You have power over your mind — not outside events. — Marcus Aurelius",
        "No man is free who is not master of himself. — Epictetus",
        "The urge is loud. It is also temporary. Hold.",
        "You've survived every urge you've ever had. This one is no different.",
        "He who conquers himself is mightier than he who conquers a city."
    )

    /**
     * Order matters here: prefs and every view must be assigned before applyTheme and renderAscent
     * read them, or the lateinit access would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)

        statusText = findViewById(R.id.statusText)
        streakNumber = findViewById(R.id.streakNumber)
        gateText = findViewById(R.id.gateText)
        toggleButton = findViewById(R.id.toggleButton)
        panicButton = findViewById(R.id.panicButton)
        rootScroll = findViewById(R.id.rootScroll)
        wordmarkText = findViewById(R.id.wordmarkText)
        streakLabel = findViewById(R.id.streakLabel)
        themeToggle = findViewById(R.id.themeToggle)

        rankName = findViewById(R.id.rankName)
        rankSubtitle = findViewById(R.id.rankSubtitle)
        rankProgress = findViewById(R.id.rankProgress)
        calendarContainer = findViewById(R.id.calendarContainer)
        markTodayButton = findViewById(R.id.markTodayButton)

        toggleButton.setOnClickListener { onToggle() }
        panicButton.setOnClickListener { onPanic() }
        gateText.setOnClickListener { onGateTapped() }
        markTodayButton.setOnClickListener { onMarkToday() }
        // Flips the stored theme flag and repaints at once; applyTheme also rebuilds the calendar
        // so its cell colors follow the new theme.
        themeToggle.setOnClickListener {
            prefs.daylight = !prefs.daylight
            applyTheme()
        }

        applyTheme()
        renderAscent()
        Notifications.ensureChannel(this)
        requestNotificationPermission()
        scheduleDailyReminder()
        enforceLicense()
    }

    /** On launch: if not yet licensed, show the unlock screen. If licensed and
     *  a re-check is due, verify again; a failed check revokes the license
     *  and shows the unlock screen. */
    private fun enforceLicense() {
        // An unlicensed launch goes straight to the blocking dialog and skips any re-check.
        if (!prefs.licensed) {
            showUnlockDialog()
            return
        }
        // LicenseManager decides from prefs whether a re-check is due; lastVerifyAt, stamped
        // below, is one of the values stored there.
        if (LicenseManager.needsRecheck(prefs)) {
            val email = prefs.licenseEmail
            // verify is called off the main thread, and its result comes back through
            // runOnUiThread before prefs are written or a dialog is shown.
            Thread {
                val ok = LicenseManager.verify(email)
                runOnUiThread {
                    // A failed re-check clears the licensed flag, so onToggle will also route to
                    // the unlock dialog until a new verification succeeds.
                    if (ok) prefs.lastVerifyAt = System.currentTimeMillis()
                    else { prefs.licensed = false; showUnlockDialog() }
                }
            }.start()
        }
    }

    /** Non-dismissable until a valid trial/purchase email is verified. */
    private fun showUnlockDialog() {
        // Converts 20 dp to pixels; at density 2.0 this gives 40 px, and the top padding is half
        // of that.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val input = EditText(this).apply {
            hint = "Email you paid with"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Pre-fills the last stored email so a revoked user can retry without retyping.
            setText(prefs.licenseEmail)
        }
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(input, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // The positive button is given a null listener and wired in onShowListener instead, so a
        // tap runs the check without AlertDialog auto-dismissing; setCancelable(false) also blocks
        // back and outside taps.
        val dialog = AlertDialog.Builder(this)
            .setTitle("UNLOCK FORGED")
            .setMessage("Enter the email you used to start your trial or buy FORGED. We'll verify it and unlock the shield.")
            .setView(container)
            .setCancelable(false)
            .setPositiveButton("UNLOCK", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val email = input.text.toString().trim()
                // The only format check is the presence of '@', so a value like "a@" passes
                // through to verify.
                if (!email.contains("@")) {
                    Toast.makeText(this, "Enter a valid email.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // Disabling the button while a check is in flight stops repeated taps from
                // starting parallel verifications.
                btn.isEnabled = false; btn.text = "CHECKING…"
                Thread {
                    val ok = LicenseManager.verify(email)
                    runOnUiThread {
                        // Success stores all three license fields together, then dismisses; this
                        // is the only path that closes the dialog.
                        if (ok) {
                            prefs.licensed = true
                            prefs.licenseEmail = email
                            prefs.lastVerifyAt = System.currentTimeMillis()
                            Toast.makeText(this, "Unlocked. Welcome to the forge.", Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        } else {
                            // On failure the button is restored and a separate dialog explains,
                            // leaving the unlock dialog open for another try.
                            btn.isEnabled = true; btn.text = "UNLOCK"
                            AlertDialog.Builder(this)
                                .setTitle("No active purchase found")
                                .setMessage("We couldn't find a trial or purchase for that email. Make sure it's the exact email you paid with, or start your trial at trialsignup.example.")
                                .setPositiveButton("OK", null)
                                .show()
                        }
                    }
                }.start()
            }
        }
        dialog.show()
    }

    /**
     * The grant result is ignored; notifications are simply not shown if the user refuses.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // ---- Device-admin anti-uninstall --------------------------------------

    private val dpm: DevicePolicyManager by lazy {
        // Lazy, because the system service lookup needs the activity's context, which is not
        // attached when fields are initialised.
        getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }
    private val adminComponent: ComponentName by lazy {
        ComponentName(this, ForgedAdminReceiver::class.java)
    }
    /**
     * Asked fresh on each read, so it reflects a grant or removal made outside the app.
     */
    private val isAdminActive: Boolean get() = dpm.isAdminActive(adminComponent)

    /** Ask the user to grant device admin. After grant, uninstall is blocked
     *  by the OS until admin is removed — and the app only removes admin once
     *  the 72h gate has run out. */
    private fun requestAdmin() {
        // The early return lets startShield call this on every start without prompting again once
        // admin is granted.
        if (isAdminActive) return
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            .putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "FORGED uses device admin so the app can't be uninstalled on a weak impulse. " +
                "To remove it, disable protection in the app first — that runs the 72-hour gate."
            )
        // The system screen decides the grant; this activity only sees the outcome through
        // adminRequest.
        adminRequest.launch(intent)
    }

    /**
     * Whatever the user chose, the callback just refreshes the status texts.
     */
    private val adminRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { updateUi() }

    /**
     * Any exception from removeActiveAdmin is swallowed, so the STOP that onGateTapped sends
     * afterwards still runs.
     */
    private fun releaseAdmin() {
        if (isAdminActive) try { dpm.removeActiveAdmin(adminComponent) } catch (_: Exception) {}
    }

    /**
     * Repeats every 24 hours, with the first run 18 hours after enqueueing.
     */
    private fun scheduleDailyReminder() {
        val req = PeriodicWorkRequestBuilder<ReminderWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(18, TimeUnit.HOURS)
            .build()
        // KEEP leaves existing work under this name untouched, so calling this on every onCreate
        // does not reset the schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "forged_daily_reminder", ExistingPeriodicWorkPolicy.KEEP, req
        )
    }

    // ---- Mark today / level-ups --------------------------------------------

    private fun onMarkToday() {
        // A second tap on an already marked day undoes it; no rank bookkeeping happens on this
        // path.
        if (prefs.isCheckedToday()) {
            prefs.unmarkToday()
            renderAscent()
            return
        }
        // The rank index is taken before marking so it can be compared with the index after.
        val oldIndex = RankSystem.levelIndex(prefs.cleanStreak())
        // markTodayClean both records today and returns the resulting streak.
        val newStreak = prefs.markTodayClean()
        val newIndex = RankSystem.levelIndex(newStreak)
        renderAscent()
        // Example: oldIndex 1 and newIndex 2 with highestRankIndex already 2 passes this check but
        // not the next, so no dialog or notification appears.
        if (newIndex > oldIndex) {
            // Only a rank never held before is celebrated; coming back to a
            // previously held rank gets no fanfare.
            if (newIndex > prefs.highestRankIndex) {
                // Both the highest rank and the last notified rank are updated before the dialog
                // and notification go out.
                prefs.highestRankIndex = newIndex
                prefs.lastNotifiedRankIndex = newIndex
                showLevelUp(RankSystem.ranks[newIndex])
                Notifications.showRankUp(this, RankSystem.ranks[newIndex], newStreak)
            }
        }
    }

    /**
     * Shows the rank's name and subtitle in a dialog that only closes by button.
     */
    private fun showLevelUp(rank: RankSystem.Rank) {
        AlertDialog.Builder(this)
            .setTitle("⚒  NEW RANK  ⚒")
            .setMessage("${rank.name}\n\n${rank.subtitle}\n\nYou are no longer the man who started.")
            .setPositiveButton("HOLD THE LINE") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Refreshes the rank header, progress line, mark button label and calendar, all from the same
     * cleanStreak value.
     */
    private fun renderAscent() {
        val streak = prefs.cleanStreak()
        val rank = RankSystem.rankFor(streak)
        val next = RankSystem.nextRank(streak)
        rankName.text = rank.name
        rankSubtitle.text = rank.subtitle
        rankProgress.text = if (next != null) {
            // Example: next.days 30 and streak 29 give left 1 and the singular "day"; with left 2
            // it reads "days".
            val left = next.days - streak
            "$streak clean · $left day${if (left == 1) "" else "s"} to ${next.name}"
        } else {
            "$streak clean · MAX RANK — FORGED"
        }
        // The label follows the checked state, which also decides whether onMarkToday marks or
        // unmarks.
        markTodayButton.text =
            if (prefs.isCheckedToday()) "✓  TODAY MARKED — HOLD" else "MARK TODAY CLEAN"
        // The calendar is rebuilt every time, so marking and unmarking show up at once.
        renderCalendar()
    }

    /** Renders a month grid: clean days filled, today highlighted in bold. */
    private fun renderCalendar() {
        // Clears the old grid first, since this runs on every render and would otherwise append
        // another month.
        calendarContainer.removeAllViews()
        // Checked days are matched by epoch day, so the set is compared with toEpochDay values
        // below.
        val checked = prefs.checkedDays()
        val today = LocalDate.now()
        val first = today.withDayOfMonth(1)
        val daysInMonth = today.lengthOfMonth()
        // Example: if the 1st is a Wednesday, dayOfWeek.value is 3 and (3+6)%7 gives 2, so two
        // blank cells lead the first row.
        val startOffset = (first.dayOfWeek.value + 6) % 7   // Mon=0 .. Sun=6

        // The daylight theme uses fixed literal colors, while the midnight theme uses color
        // resources.
        val mutedColor = if (prefs.daylight) 0xFF6E6A78.toInt() else getColor(R.color.forged_grey)
        val primary = if (prefs.daylight) 0xFF16131C.toInt() else getColor(R.color.forged_white)
        val cleanColor = getColor(R.color.forged_violet)

        // weekday header
        val headerRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Header letters start on Monday to match the offset formula above.
        listOf("M", "T", "W", "T", "F", "S", "S").forEach { d ->
            headerRow.addView(TextView(this).apply {
                text = d; setTextColor(mutedColor); textSize = 11f
                gravity = android.view.Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, dp(24), 1f)
            })
        }
        calendarContainer.addView(headerRow)

        // day moves forward only when a numbered cell is filled, so leading and trailing cells
        // stay blank.
        var day = 1
        val totalCells = startOffset + daysInMonth
        // Rounds up to full weeks: with offset 2 and a 31-day month there are 33 cells, and
        // (33+6)/7 gives 5 rows.
        val rows = (totalCells + 6) / 7
        for (row in 0 until rows) {
            val r = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (col in 0 until 7) {
                val cell = TextView(this).apply {
                    gravity = android.view.Gravity.CENTER
                    textSize = 13f
                    layoutParams = LinearLayout.LayoutParams(0, dp(40), 1f).apply {
                        setMargins(dp(2), dp(2), dp(2), dp(2))
                    }
                }
                val cellIndex = row * 7 + col
                // A cell is numbered only after the leading offset and while days remain; the rest
                // of the last row stays empty.
                if (cellIndex >= startOffset && day <= daysInMonth) {
                    val date = today.withDayOfMonth(day)
                    val epoch = date.toEpochDay()
                    // Comparing only the day of month is enough because the grid always shows the
                    // current month.
                    val isToday = day == today.dayOfMonth
                    val isChecked = epoch in checked
                    cell.text = day.toString()
                    // Checked takes precedence, so a marked today gets the filled style, not the
                    // today highlight.
                    when {
                        isChecked -> {
                            cell.setBackgroundColor(cleanColor)
                            cell.setTextColor(getColor(R.color.forged_black))
                            cell.setTypeface(cell.typeface, Typeface.BOLD)
                        }
                        isToday -> {
                            cell.setTextColor(cleanColor)
                            cell.setTypeface(cell.typeface, Typeface.BOLD)
                        }
                        else -> cell.setTextColor(
                            if (day > today.dayOfMonth) mutedColor else primary)
                    }
                    day++
                } else {
                    cell.text = ""
                }
                r.addView(cell)
            }
            calendarContainer.addView(r)
        }
    }

    /**
     * Rounds down: at density 2.75, dp(40) is 110 px.
     */
    private fun dp(v: Int): Int =
        (v * resources.displayMetrics.density).toInt()

    /**
     * Recolors the background, wordmark and labels for the stored theme, then re-renders the rank
     * section with the same palette.
     */
    private fun applyTheme() {
        val day = prefs.daylight
        val bg = if (day) 0xFFF6F4F0.toInt() else getColor(R.color.forged_black)
        val primary = if (day) 0xFF16131C.toInt() else getColor(R.color.forged_white)
        val muted = if (day) 0xFF6E6A78.toInt() else getColor(R.color.forged_grey)
        rootScroll.setBackgroundColor(bg)
        val word = SpannableString("FORGED")
        // The six-letter wordmark is split into two spans: indices 0 to 3 take the primary color
        // and 3 to 6 take violet.
        word.setSpan(ForegroundColorSpan(primary), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        word.setSpan(ForegroundColorSpan(getColor(R.color.forged_violet)), 3, 6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        wordmarkText.text = word
        streakNumber.setTextColor(primary)
        streakLabel.setTextColor(muted)
        gateText.setTextColor(muted)
        themeToggle.setTextColor(muted)
        themeToggle.text = if (day) "☾ MIDNIGHT" else "☀ DAYLIGHT"
        // The guard keeps this from touching rankSubtitle before it is bound; once bound, the rank
        // texts are recolored and renderAscent rebuilds the calendar.
        if (::rankSubtitle.isInitialized) {
            rankSubtitle.setTextColor(muted)
            rankProgress.setTextColor(muted)
            renderAscent()
        }
    }

    /**
     * Posting right away refreshes the UI on resume without waiting a full second.
     */
    override fun onResume() { super.onResume(); handler.post(ticker) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(ticker) }

    private fun onToggle() {
        // Unlicensed taps never reach the VPN logic.
        if (!prefs.licensed) { showUnlockDialog(); return }
        if (ForgedVpnService.isRunning) {
            // No free off-switch while active: the toggle only leads into the
            // 72h gate, and only the gate completing stops the service.
            onGateTapped()
            return
        }
        // prepare returns null when consent was already given, so the shield starts directly;
        // otherwise the system dialog runs first.
        val consent: Intent? = VpnService.prepare(this)
        if (consent != null) vpnConsent.launch(consent) else startShield()
    }

    private fun startShield() {
        // The start time is set only when unset, so restarting a running protection period keeps
        // the original time; onGateTapped resets it to 0.
        if (prefs.protectionStartedAt == 0L) prefs.protectionStartedAt = System.currentTimeMillis()
        // Starting the shield always cancels any pending removal request.
        prefs.disableRequestedAt = 0L
        // The service reacts to the START action; isRunning is read from the service on later
        // ticks.
        startService(Intent(this, ForgedVpnService::class.java).setAction("com.calmetor.app.START"))
        Toast.makeText(this, "Shield up. Hold the line.", Toast.LENGTH_SHORT).show()
        requestAdmin()   // arm anti-uninstall (no-op once granted)
    }

    private fun onPanic() {
        // 1) CANCEL any pending 72h removal request — the gate resets.
        prefs.disableRequestedAt = 0L
        // 2) Make sure the shield is up.
        if (!ForgedVpnService.isRunning) onToggle()
        // 3) Show a quote as a reason to stand.
        val quote = quotes.random()
        // The dialog appears even if the shield could not be started just now.
        AlertDialog.Builder(this)
            .setTitle("LOCKED DOWN")
            .setMessage("$quote\n\nShield reinforced. Any pending removal request has been cancelled.")
            .setPositiveButton("I'M GOOD") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Tap the gate line.
     *  - First tap (while ACTIVE): request removal → starts the 72h timer.
     *  - While the timer is running: do nothing. You must wait out the full
     *    72 hours. You CANNOT tap this again to disable throughout the gate.
     *  - After 72h elapse: tapping completes the disable.
     */
    private fun onGateTapped() {
        // The gate only applies while the service runs; with it stopped, taps do nothing.
        if (!ForgedVpnService.isRunning) return
        val requestedAt = prefs.disableRequestedAt
        // Zero means no removal is pending, which is also the value PANIC and startShield write.
        if (requestedAt == 0L) {
            // First request — start the 72h gate.
            AlertDialog.Builder(this)
                .setTitle("Remove the shield?")
                .setMessage("This starts the 72-hour gate. The shield stays ACTIVE for " +
                            "72 more hours. If you change your mind, hit PANIC to cancel.")
                .setPositiveButton("START 72H GATE") { _, _ ->
                    prefs.disableRequestedAt = System.currentTimeMillis()
                    // Refreshes immediately so the countdown appears without waiting for the next
                    // tick.
                    updateUi()
                }
                .setNegativeButton("STAY FORGED", null)
                .show()
            return
        }
        // Gate already running — taps are ignored, UNLESS the 72h window has
        // passed, in which case the removal completes.
        val elapsed = System.currentTimeMillis() - requestedAt
        // Before GATE_MILLIS (72 hours) have passed, repeated taps fall through and do nothing.
        if (elapsed >= Prefs.GATE_MILLIS) {
            // Waited the full gate out → actually remove. Bank the run first.
            val run = prefs.currentStreakDays()
            // The best streak only ever grows; a shorter run leaves it as it is.
            if (run > prefs.bestStreakDays) prefs.bestStreakDays = run
            // Both timestamps are zeroed, so the next startShield begins a fresh protection period
            // with no pending request.
            prefs.disableRequestedAt = 0L
            prefs.protectionStartedAt = 0L
            releaseAdmin()   // gate survived → now allow the OS to uninstall
            // STOP is sent after admin is released, so uninstall is possible again once the shield
            // is down.
            startService(Intent(this, ForgedVpnService::class.java)
                .setAction("com.calmetor.app.STOP"))
            Toast.makeText(this, "Shield down.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs every second from the ticker, so everything here is recomputed from prefs and the
     * service flag on each call.
     */
    private fun updateUi() {
        val active = ForgedVpnService.isRunning
        statusText.setText(if (active) R.string.shield_active else R.string.shield_down)
        statusText.setTextColor(getColor(if (active) R.color.forged_crimson else R.color.forged_grey))
        streakNumber.text = prefs.cleanStreak().toString()
        toggleButton.text = if (active) "SHIELD ACTIVE" else getString(R.string.activate)

        val requestedAt = prefs.disableRequestedAt
        // The stopped state and the no-request state show the same prompt.
        gateText.text = if (!active) {
            getString(R.string.request_disable)
        } else if (requestedAt == 0L) {
            getString(R.string.request_disable)
        } else {
            // Example: 3,723,000 ms left gives h 1, m 2, s 3, shown as 01h 02m 03s.
            val remaining = Prefs.GATE_MILLIS - (System.currentTimeMillis() - requestedAt)
            if (remaining > 0) {
                // Hours are not capped at 24, so a full gate shows as 72h.
                val h = remaining / 3_600_000
                val m = (remaining % 3_600_000) / 60_000
                val s = (remaining % 60_000) / 1000
                String.format("Gate open in %02dh %02dm %02ds — tap PANIC to cancel", h, m, s)
            } else {
                "Gate open — tap here to remove the shield"
            }
        }
    }
}
