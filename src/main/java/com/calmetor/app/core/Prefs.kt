package com.calmetor.app.core

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    /**
     * All settings live in one private file. Setters use apply(), which writes asynchronously.
     */
    private val sp = context.getSharedPreferences("forged", Context.MODE_PRIVATE)

    // ── Protection lifecycle / gate with cooling-off delay ──
    var protectionStartedAt: Long
        get() = sp.getLong("protectionStartedAt", 0)
        set(v) = sp.edit().putLong("protectionStartedAt", v).apply()

    // Timestamp when the user requested to disable protection (0 = no request)
    var disableRequestedAt: Long
        get() = sp.getLong("disableRequestedAt", 0)
        set(v) = sp.edit().putLong("disableRequestedAt", v).apply()

    // 3-day cooling-off delay before disabling takes effect
    companion object {
        // 3 days = 259,200,000 ms.
        const val GATE_MILLIS = 3L * 24 * 60 * 60 * 1000  // 3 days
    }

    // Daylight Mode flag
    var daylight: Boolean
        get() = sp.getBoolean("daylight", false)
        set(v) = sp.edit().putBoolean("daylight", v).apply()

    // ── Streak-to-Rank: clean-day streak based on protection uptime ──
    var bestStreakDays: Int
        get() = sp.getInt("bestStreakDays", 0)
        set(v) = sp.edit().putInt("bestStreakDays", v).apply()

    fun currentStreakDays(): Int {
        // A value of 0 means protection was never started.
        if (protectionStartedAt == 0L) return 0
        val elapsed = System.currentTimeMillis() - protectionStartedAt
        // Day numbering starts at 1. Protection started 30 h ago gives 30/24 = 1, plus 1 = day 2.
        return (elapsed / (24L * 60 * 60 * 1000) + 1).toInt()
    }

    // Highest rank index reached
    var highestRankIndex: Int
        get() = sp.getInt("highestRankIndex", 0)
        set(v) = sp.edit().putInt("highestRankIndex", v).apply()

    // Index of the last rank we sent a notification for.
    var lastNotifiedRankIndex: Int
        get() = sp.getInt("lastNotifiedRankIndex", 0)
        set(v) = sp.edit().putInt("lastNotifiedRankIndex", v).apply()

    // ── FORGED Pro license ──
    var licensed: Boolean
        get() = sp.getBoolean("licensed", false)
        set(v) = sp.edit().putBoolean("licensed", v).apply()

    var licenseEmail: String
        get() = sp.getString("licenseEmail", "") ?: ""
        set(v) = sp.edit().putString("licenseEmail", v).apply()

    // Last time the license was verified (epoch millis).
    // Drives the 7-day online re-verification in LicenseManager#needsRecheck().
    var lastVerifyAt: Long
        get() = sp.getLong("lastVerifyAt", 0)
        set(v) = sp.edit().putLong("lastVerifyAt", v).apply()

    // ── "Mark today as clean" journal (daily ritual) ──
    fun checkedDays(): MutableSet<Long> {
        val raw = sp.getString("checkedDays", "") ?: ""
        // Stored as comma-separated epoch days. Blank pieces are dropped, so "" yields an empty
        // set. A non-numeric piece makes toLong throw.
        return raw.split(",").filter { it.isNotBlank() }.map { it.toLong() }.toMutableSet()
    }
    private fun saveCheckedDays(days: Set<Long>) {
        sp.edit().putString("checkedDays", days.joinToString(",")).apply()
    }
    /**
     * The epoch day uses the device's default time zone, so day boundaries follow local midnight.
     */
    fun isCheckedToday(): Boolean = checkedDays().contains(java.time.LocalDate.now().toEpochDay())
    fun markTodayClean(): Int {
        val days = checkedDays()
        days.add(java.time.LocalDate.now().toEpochDay())
        saveCheckedDays(days)
        // The returned streak already includes today.
        return cleanStreak()
    }
    fun unmarkToday() {
        val days = checkedDays()
        days.remove(java.time.LocalDate.now().toEpochDay())
        saveCheckedDays(days)
    }
    // Run of consecutive checked days ending at today (or yesterday).
    fun cleanStreak(): Int {
        val days = checkedDays()
        if (days.isEmpty()) return 0
        val today = java.time.LocalDate.now().toEpochDay()
        var streak = 0
        var cursor = today
        // Allow today or yesterday as the anchor so users can mark late.
        if (!days.contains(today)) {
            // With days {today-2, today-1} marked and today unmarked, the streak is still 2. With
            // neither today nor yesterday marked it is 0.
            if (days.contains(today - 1)) cursor = today - 1 else return 0
        }
        while (days.contains(cursor)) { streak++; cursor -= 1 }
        // Side effect: every call may raise and persist bestStreakDays.
        if (streak > bestStreakDays) bestStreakDays = streak
        return streak
    }
}
