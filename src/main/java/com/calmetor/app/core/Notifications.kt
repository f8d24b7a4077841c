/*
 * Posts two kinds of notification on one shared channel: a rank-up message and a daily streak
 * reminder, both built from RankSystem.Rank data and both opening MainActivity when tapped. Each
 * show method calls ensureChannel itself, so callers need no setup order, then builds with
 * NotificationCompat and posts through runCatchingNotify. Each kind has its own fixed ID, so a new
 * rank-up replaces the last rank-up and a new reminder replaces the last reminder, while one of
 * each can be shown at once.
 */
package com.calmetor.app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.calmetor.app.MainActivity
import com.calmetor.app.R

/**
 * Les notifications FORGED.
 *
 * On crée un unique canal "Ranks & Reminders". N'importe quel objet
 * peut envoyer une notif via Notifications.showRankUp(...) ou
 * Notifications.showDailyReminder(...).
 */
object Notifications {

    /**
     * Both builders post to this ID; Android keys the user's channel settings to it, so a new
     * value makes a fresh channel with default settings.
     */
    const val CHANNEL_MILESTONES = "forged_milestones"
    /**
     * Posting again with the same ID updates the visible notification instead of stacking a new
     * one.
     */
    private const val ID_RANK_UP = 2001
    private const val ID_REMINDER = 2002

    /** Crée le canal s'il n'existe pas. Idempotent. */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_MILESTONES,
            "Ranks & Reminders",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Rank-ups and daily streak reminders."
        }
        // Creating a channel whose ID already exists does not reset the importance the user chose,
        // so calling this before every post is harmless.
        nm.createNotificationChannel(channel)
    }

    private fun openAppIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // SINGLE_TOP reuses MainActivity when it is already on top instead of pushing a second
            // copy.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request code 0 and an equal intent give both notifications one shared PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras and FLAG_IMMUTABLE is required when targeting
        // Android 12 or later.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun showRankUp(context: Context, rank: RankSystem.Rank, streak: Int) {
        ensureChannel(context)
        val notif = NotificationCompat.Builder(context, CHANNEL_MILESTONES)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("⚒  YOU'RE ON A STREAK  ⚒")
            .setContentText("$streak days clean — you are a ${rank.name} now.")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$streak days clean. You are a ${rank.name} now.\n\n${rank.subtitle}")
            )
            .setContentIntent(openAppIntent(context))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        runCatchingNotify(context, ID_RANK_UP, notif)
    }

    fun showDailyReminder(context: Context, streak: Int, next: RankSystem.Rank?) {
        ensureChannel(context)
        // Example: streak 5 with next DECANUS (7 days) gives "2 to DECANUS"; a null next means the
        // top rank is held.
        val body = if (next != null) {
            "Day $streak. Mark today clean — ${next.days - streak} to ${next.name}. Hold the line."
        } else {
            "Day $streak. FORGED. Mark today and keep the chain unbroken."
        }
        val notif = NotificationCompat.Builder(context, CHANNEL_MILESTONES)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Hold the line, soldier.")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openAppIntent(context))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        runCatchingNotify(context, ID_REMINDER, notif)
    }

    private fun runCatchingNotify(context: Context, id: Int, notif: Notification) {
        try {
            // A SecurityException is swallowed, so without permission the notification is silently
            // dropped.
            NotificationManagerCompat.from(context).notify(id, notif)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted on Android 13+; user must opt in.
        }
    }
}
