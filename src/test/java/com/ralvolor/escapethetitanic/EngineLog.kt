package com.ralvolor.escapethetitanic

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Reads what the engine stand-in logged: one line a call, name then arguments. */
object EngineLog {
    private val file = File(System.getenv("GAME_SHARED_LOG"))
    private var mark = 0L

    fun all(): List<String> = if (file.exists()) file.readLines() else emptyList()

    /** Forgets what was logged so far; since() returns only later lines. */
    fun mark() {
        mark = if (file.exists()) file.length() else 0L
    }

    fun since(): List<String> =
        if (file.exists()) String(file.readBytes().copyOfRange(mark.toInt(), file.length().toInt())).lines().filter { it.isNotEmpty() } else emptyList()

    /** Lines since mark() that start with the name, idling the main looper while waiting. */
    fun await(name: String, count: Int = 1, timeoutMs: Long = 5000): List<String> {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val found = since().filter { it == name || it.startsWith("$name ") }
            if (found.size >= count || System.currentTimeMillis() > end) {
                assertTrue("expected $count x $name in ${since()}", found.size >= count)
                return found
            }
            Thread.sleep(10)
        }
    }
}

/** Starts Main from its launcher intent, as a device does, and takes it to resume. */
fun launchMain(): org.robolectric.android.controller.ActivityController<Main> {
    val context = RuntimeEnvironment.getApplication()
    val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(Main::class.java, intent).setup()
}
