/*
 * Helpers that read events back from a StandInServer by parsing each received batch's events
 * array, and that poll for them for up to 20 seconds.
 */
package guru.core.analytics

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralvitix.host.StandInServer

/** Every uploaded event named [name] that this stand-in got. */
fun StandInServer.uploaded(name: String): List<JsonObject> = received
    .flatMap { JsonParser.parseString(it.json).asJsonObject.getAsJsonArray("events").map { e -> e.asJsonObject } }
    .filter { it["event"].asString == name }

/**
 * Checks every 100 ms and throws AssertionError after 20 seconds; a check that is already true
 * returns at once.
 */
fun waitUntil(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(100)
    }
}

fun StandInServer.awaitEvent(name: String): JsonObject {
    waitUntil { uploaded(name).isNotEmpty() }
    // Returns the earliest upload of the event, even if it was sent more than once.
    return uploaded(name).first()
}

fun JsonObject.param(): JsonObject = this["param"].asJsonObject
