/*
 * Works out the pause after the server's limit reply: its length, the time left and the strike
 * count.
 */
package com.brarerio.claudereader

/** The quiet time after a limit answer from the app's own server: it doubles with each
 * strike, starting at two minutes and capped at thirty. */
object PauseTimes {
    const val WAITING = "The PocketCrew server asked the app to wait. It tries again by itself in a few minutes."

    /**
     * Strikes are clamped to 1..5, so 0 acts as 1, and strike 5 gives 1,920,000 ms, which is cut
     * to the 1,800,000 cap.
     */
    fun cooldown(strikes: Int): Long = minOf(1_800_000L, 120_000L shl (strikes.coerceIn(1, 5) - 1))

    /**
     * Never negative: once the cooldown has passed, it returns zero rather than a negative wait.
     */
    fun left(pausedAt: Long, strikes: Int, now: Long): Long = maxOf(0L, pausedAt + cooldown(strikes) - now)

    /** A 429 that comes with a JSON body is the server's own limit. */
    fun ownLimit(code: Int, contentType: String?): Boolean =
        code == 429 && (contentType ?: "").startsWith("application/json", ignoreCase = true)

    /** Strikes count up while the previous one is less than an hour old, else start again at one. */
    fun strikes(previous: Int, previousAt: Long, now: Long): Int =
        if (previousAt > 0L && now - previousAt in 0L until 3_600_000L) previous + 1 else 1
}
