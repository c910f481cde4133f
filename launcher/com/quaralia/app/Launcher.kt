package com.quaralia.app

import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity under Robolectric, with the page's and the device's part read from the
 * file of lines named by `-Dlines=FILE`, and every result and event the page gets printed.
 *
 *     serve PORT                   an HTTP server on 127.0.0.1:PORT (see [Server])
 *     call PLUGIN.METHOD {json}    the page calls a plugin method with these options
 *     wait MS                      clock time passes
 *     key NAME [down|up|repeat]    a key (KeyEvent.KEYCODE_NAME): a press, or one event
 *     background / foreground      the app goes to the background and comes back
 *     renderer-gone                the page's renderer goes away
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val app = App(echo = true)
        println("started: " + app.activity.javaClass.name + ", page " + com.getcapacitor.Bridge.START_URL)
        for (line in File(System.getProperty("lines")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 3)
            when (words[0]) {
                "serve" -> Server(words[1].toInt())
                "call" -> app.call(words[1].substringBefore('.'), words[1].substringAfter('.'), words.getOrElse(2) { "{}" })
                "wait" -> app.pass(words[1].toLong())
                "key" -> {
                    val code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1])
                    when (words.getOrNull(2)) {
                        "down" -> app.key(code)
                        "up" -> app.key(code, KeyEvent.ACTION_UP)
                        "repeat" -> app.key(code, repeat = 1)
                        else -> app.key(code).also { app.key(code, KeyEvent.ACTION_UP) }
                    }
                }
                "background" -> app.background()
                "foreground" -> app.foreground()
                "renderer-gone" -> app.rendererGone()
                else -> println("? unknown line")
            }
        }
    }
}
