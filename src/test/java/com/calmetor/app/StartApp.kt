package com.calmetor.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (`mvn test -Dtest=StartApp`): launches MainActivity and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Phone.launch().get()
        println("== screen ==\n" + Phone.texts(activity.window.decorView).joinToString("\n"))
        println("== dialog on top ==\n" + Phone.dialog().joinToString("\n"))
    }
}
