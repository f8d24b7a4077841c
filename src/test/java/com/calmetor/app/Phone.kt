package com.calmetor.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.calmetor.app.core.Prefs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalDate

/** The phone's part that Robolectric leaves out, and what a person sees, for the start and the tests. */
object Phone {
    /** Starts the app as a phone does: the manifest's providers first (WorkManager), then MainActivity. */
    fun launch(): ActivityController<MainActivity> {
        // The singletons of startup and WorkManager outlive a test in the same sandbox: each launch is a new app.
        for ((type, name) in listOf(AppInitializer::class.java to "sInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calmetor.app.androidx-startup")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val prefs get() = Prefs(RuntimeEnvironment.getApplication())

    /** Tests begin behind the licence check: a licence verified just now. */
    fun licensed() = prefs.run { licensed = true; lastVerifyAt = System.currentTimeMillis() }

    /** Stores the days marked clean, as days before today (Prefs keeps its writer to itself). */
    fun cleanDays(daysAgo: Iterable<Long>) {
        val today = LocalDate.now().toEpochDay()
        RuntimeEnvironment.getApplication().getSharedPreferences("forged", 0).edit()
            .putString("checkedDays", daysAgo.joinToString(",") { "${today - it}" }).commit()
    }

    fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** Runs the main thread until [done], while background threads work. */
    fun until(done: () -> Boolean) {
        repeat(500) { idle(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /** The visible texts of a view and its children. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view of [type] in a view and its children. */
    fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /** The texts of the dialog on top, if one shows. */
    fun dialog(): List<String> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) }.orEmpty()
}
