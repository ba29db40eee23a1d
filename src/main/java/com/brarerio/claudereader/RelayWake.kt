/*
 * Keeps one WebSocket open from the phone to the relay and turns each text frame into a wake name,
 * a carried message or a close notice for the caller's callbacks. start stores the base url, key
 * and callbacks, registers a default-network watch and calls connect. connect waits out backoff
 * and any maintenance cooldown, builds the request and opens the socket. Every listener callback
 * hops to the main looper and runs only while its captured generation matches and its socket is
 * still current, so stop, dropNow and reconnectNow silence an old socket by bumping generation.
 * Failures and closes go through lost, which schedules the next connect until retired is set.
 */
package com.brarerio.claudereader

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// Wake line from the relay to the phone. The line carries only WHAT CHANGED
// ("message", "orders", ...), or a carried message frame.
object RelayWake {
    /**
     * Result of read: Pong ends the heartbeat wait, Wake names what changed, Carried holds a full
     * message object, Closed ends the channel for good.
     */
    sealed class Note {
        object Pong : Note()
        data class Wake(val what: String) : Note()
        data class Carried(val message: JSONObject) : Note()
        object Closed : Note()
    }

    /**
     * Retry, heartbeat and pong timers all post here, so removeCallbacksAndMessages(null) on it
     * clears every pending one at once.
     */
    private val main = Handler(Looper.getMainLooper())
    // Largest frame that is read; longer frames are ignored.
    const val CARRY_MOST = 262144

    /**
     * The socket being dialled or in use; listener callbacks compare against it to ignore sockets
     * that were replaced.
     */
    private var socket: WebSocket? = null
    /**
     * Set only once onOpen has run, so stop can tell an opened socket, which gets a close frame,
     * from one still dialling, which is cancelled.
     */
    @Volatile private var opened: WebSocket? = null
    /**
     * True from start until stop; every scheduled action checks it first.
     */
    private var active = false
    // Guards this socket against callbacks arriving after cancel.
    @Volatile private var generation = 0

    /**
     * base and reader are compared with new prefs to decide whether backoff state resets.
     */
    private var base = ""
    private var reader = ""
    private var context: Context? = null
    private var wake: ((String) -> Unit)? = null
    private var problem: ((String) -> Unit)? = null
    private var carried: ((JSONObject) -> Unit)? = null

    /**
     * Exponent passed to delay; it grows by one per loss and resets on open or on new settings.
     */
    private var retry = 0
    /**
     * elapsedRealtime before which connect reposts itself instead of dialling.
     */
    private var nextTry = 0L
    /**
     * When true, connect and lost do nothing; set by a bad url, a failing cooldown lookup or a
     * closed frame.
     */
    private var retired = false
    // True once the relay closes the wake channel; only a new url or key
    // (or follow) clears it.
    private var terminal = false
    /**
     * True from the first handled onOpen until any loss, drop, stop or closed frame; readable from
     * other threads.
     */
    @Volatile var foregroundOpen = false
        private set
    private var awaitingPong = false

    /**
     * Only these wake names are passed on; any other value makes read drop the frame.
     */
    private val wakes = setOf("message", "signal", "shared", "state", "orders",
        "names", "status", "forget")

    /**
     * No read timeout, since liveness is checked by the ping and pong timers.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // Recovery opens a fresh socket itself.
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Exponential backoff with a floor: attempt 0 gives 2000 ms, raised to the 30000 floor for a
     * remote host; attempt 3 gives 16000, kept for a local host; attempts of 5 or more give 64000,
     * clamped to 60000. An unparseable url counts as remote.
     */
    internal fun delay(url: String, attempt: Int): Long {
        val isLocal = try {
            URI(url).host in listOf("localhost", "127.0.0.1", "10.0.2.2")
        } catch (expected: Exception) {
            false
        }
        val backoff = 2_000L * (1L shl attempt.coerceIn(0, 5))
        val floor = if (isLocal) 2_000L else 30_000L
        return maxOf(floor, minOf(60_000L, backoff))
    }

    // The key travels in a header; the base's own query and fragment are dropped.
    internal fun request(url: String, key: String): Request {
        // toHttpUrl and the two require checks throw on a bad, non-https or credential-bearing
        // url; connect catches that and retires.
        val parsed = url.toHttpUrl()
        require(parsed.username.isEmpty() && parsed.password.isEmpty())
        require(parsed.scheme == "https")
        val target = parsed.newBuilder().query(null).fragment(null)
            .addQueryParameter("action", "listen")
            .addQueryParameter("role", "phone")
            .addQueryParameter("carry", "1")
            .build()
        return Request.Builder().url(target)
            .header("X-Reader-Key", key)
            .header("X-Relay-Move", "phone")
            .build()
    }

    /**
     * Returns null for anything to ignore: oversized frames, bad JSON, unknown types or unknown
     * wake names.
     */
    internal fun read(text: String): Note? {
        // A bare pong needs no parse; only message frames may exceed 512 chars
        if (text == "pong") return Note.Pong
        if (text.length > CARRY_MOST) return null
        // Frames between 513 chars and CARRY_MOST pass only if they begin with exactly this
        // message prefix, with no spaces.
        if (text.length > 512 && !text.startsWith("{\"t\":\"message\"")) return null
        val o = try {
            JSONObject(text)
        } catch (_: Exception) {
            return null
        }
        return when (o.optString("t")) {
            "wake" -> {
                val what = o.optString("what")
                if (what in wakes) Note.Wake(what) else null
            }
            "message" -> {
                val message = o.optJSONObject("message")
                // A message is usable only with a positive id and a non-empty session; otherwise
                // it falls back to a message wake so the caller fetches it itself.
                val usable = message != null && message.optLong("id") > 0L &&
                    message.optString("session").isNotEmpty()
                if (usable) Note.Carried(message) else Note.Wake("message")
            }
            "closed" -> Note.Closed
            else -> null
        }
    }

    // Re-aim an open stream at a new relay. Tears the old socket, resets
    // backoff, reconnects to the new base.
    fun follow(p: Prefs) {
        // Callbacks are captured before stop because stop clears them; without a prior start this
        // returns at once.
        val c = context ?: return
        val w = wake ?: return
        val pr = problem ?: return
        val cm = carried
        // Follows only while running or retired; a stopped stream stays stopped.
        if (!active && !retired) return
        // A url that is the same does nothing, even if the key changed.
        if (base == p.url) return
        stop()
        terminal = false
        retired = false
        start(c, p, w, pr, cm)
    }

    // Start listening. Does nothing unless the prefs are configured. Without
    // onMessage, carried messages arrive as a "message" wake.
    fun start(c: Context, p: Prefs, onWake: (String) -> Unit,
              onProblem: (String) -> Unit,
              onMessage: ((JSONObject) -> Unit)? = null) {
        // Same url and key while active is a no-op, so repeated starts keep the open socket.
        if (active && base == p.url && reader == p.key) return
        stop()
        if (!p.configured) return
        // New url or key resets backoff and clears retired and terminal; same settings keep
        // backoff so a restart does not dial early.
        if (!(base == p.url && reader == p.key)) {
            retry = 0
            nextTry = 0L
            retired = false
            terminal = false
        }
        // With same settings, a retire from a url or cooldown error is cleared, but one from a
        // relay close stays.
        if (!terminal) retired = false
        base = p.url
        reader = p.key
        context = c.applicationContext
        wake = onWake
        problem = onProblem
        carried = onMessage
        active = true
        watchNetwork(c.applicationContext)
        connect()
    }

    // Default-network watch: a new network reconnects at once, losing the
    // current one drops the socket. Handled on the main looper.
    internal val netQueue = Handler(Looper.getMainLooper())
    private var netWatch: ConnectivityManager.NetworkCallback? = null
    private var lastNet: Network? = null
    private var netSeen = false

    /**
     * The first onAvailable after registering only records the network; a later one with a
     * different network reconnects at once.
     */
    private fun watchNetwork(c: Context) {
        if (netWatch != null) return
        netSeen = false
        lastNet = null
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) {
                netQueue.post {
                    // Events from a callback already unregistered are ignored.
                    if (netWatch !== this) return@post
                    val had = netSeen
                    netSeen = true
                    val prior = lastNet
                    lastNet = net
                    if (had && prior != net) reconnectNow()
                }
            }

            override fun onLost(net: Network) {
                netQueue.post {
                    // Only loss of the network last reported available drops the socket.
                    if (netWatch !== this || net != lastNet) return@post
                    lastNet = null
                    dropNow()
                }
            }
        }
        // If registration throws, netWatch stays null and the next start tries again.
        try {
            c.getSystemService(ConnectivityManager::class.java)!!
                .registerDefaultNetworkCallback(cb)
            netWatch = cb
        } catch (_: Exception) {}
    }

    private fun unwatchNetwork() {
        val cb = netWatch ?: return
        netWatch = null
        try {
            context?.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(cb)
        } catch (_: Exception) {}
    }

    // The current network went away: drop the socket and schedule a retry.
    internal fun dropNow() {
        // With no socket there is nothing to drop, and any pending retry is left alone.
        if (!active) return
        val old = socket ?: return
        // The bump makes the old listener's queued callbacks no-ops; clearing the handler removes
        // its heartbeat, pong and retry timers before lost schedules a fresh retry.
        generation++
        main.removeCallbacksAndMessages(null)
        socket = null
        opened = null
        foregroundOpen = false
        awaitingPong = false
        old.cancel()
        lost()
    }

    // A newly available network starts one immediate socket, replacing the current one.
    internal fun reconnectNow() {
        // Backoff resets because the network changed; connect still honours any maintenance
        // cooldown.
        if (!active || retired) return
        val old = socket
        generation++
        main.removeCallbacksAndMessages(null)
        socket = null
        opened = null
        foregroundOpen = false
        awaitingPong = false
        old?.cancel()
        retry = 0
        nextTry = 0L
        connect()
    }

    // Stop listening and drop the callbacks.
    fun stop() {
        active = false
        generation++
        foregroundOpen = false
        main.removeCallbacksAndMessages(null)
        unwatchNetwork()
        val old = socket
        socket = null
        // An opened socket gets a normal close; a socket still dialling, or one whose close is
        // refused, is cancelled.
        if (old !== opened || opened?.close(1000, "app closed") != true) old?.cancel()
        opened = null
        wake = null
        problem = null
        carried = null
        awaitingPong = false
    }

    private fun connect() {
        if (!active || retired) return
        // Called early, connect reposts itself for the rest of the wait.
        val wait = nextTry - SystemClock.elapsedRealtime()
        if (wait > 0) {
            main.postDelayed({ connect() }, wait)
            return
        }
        // A throw while checking the cooldown retires the stream rather than looping.
        val cooldown = try {
            context?.let { app -> MaintenanceNetwork.left(app, URL(base)) } ?: 0L
        } catch (expected: Exception) {
            retired = true
            problem?.invoke("Wake line stopped: ${expected.message}")
            return
        }
        if (cooldown > 0L) {
            // The 500 ms margin keeps the retry from landing just before the cooldown ends.
            nextTry = SystemClock.elapsedRealtime() + cooldown + 500L
            main.postDelayed({ connect() }, cooldown + 500L)
            return
        }
        val target = try {
            request(base, reader)
        } catch (expected: Exception) {
            retired = true
            problem?.invoke("Wake line stopped: ${expected.message}")
            return
        }
        val gen = generation
        socket = client.newWebSocket(target, object : WebSocketListener() {
            // Runs action on the main looper only if the stream is active and ws is still this
            // generation's socket.
            private fun current(ws: WebSocket, action: () -> Unit) = main.post {
                if (active && gen == generation && socket === ws) action()
            }

            override fun onOpen(ws: WebSocket, response: Response) {
                // onOpen runs off the main thread; a socket opened after stop or a replacement is
                // cancelled at once.
                if (gen != generation) {
                    ws.cancel()
                    return
                }
                opened = ws
                // The first ping goes out right away; if it cannot be queued the socket is
                // cancelled on the main looper.
                val sent = ws.send("ping")
                current(ws) {
                    foregroundOpen = true
                    retry = 0
                    nextTry = 0L
                    // "connected" goes through the wake callback although it is not in wakes.
                    wake?.invoke("connected")
                    if (sent) {
                        awaitPong(gen, ws)
                        heartbeat(gen, ws)
                    } else ws.cancel()
                }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                current(ws) {
                    when (val note = read(text)) {
                        Note.Pong -> awaitingPong = false
                        is Note.Wake -> wake?.invoke(note.what)
                        is Note.Carried -> if (carried != null) carried?.invoke(note.message)
                            else wake?.invoke("message")
                        // terminal and retired are set first so the onClosed that follows reaches
                        // lost without scheduling a retry.
                        Note.Closed -> {
                            terminal = true
                            retired = true
                            foregroundOpen = false
                            problem?.invoke("The relay closed the wake line")
                            ws.close(1000, "Wake channel closed")
                        }
                        null -> Unit
                    }
                }
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Echoing the code completes the close handshake, after which onClosed fires.
                ws.close(code, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                current(ws) { lost() }
            }

            override fun onFailure(ws: WebSocket, error: Throwable, response: Response?) {
                current(ws) {
                    // A failure with no response has a null status and takes normal backoff; 400,
                    // 404 and 426 wait five minutes; 403, 429 or an HTML page (except 404 or 410)
                    // pause the relay path. For example a 502 HTML page pauses, while a 500 with a
                    // JSON body uses backoff.
                    val status = response?.code
                    var hold: Long? = null
                    val htmlPage = status != 404 && status != 410 &&
                        (response?.header("Content-Type") ?: "").startsWith("text/html")
                    if (status != 403 && status != 429 && !htmlPage) {
                        val old = status == 400 || status == 404 || status == 426
                        lost(if (old) 300_000L else null)
                        return@current
                    }
                    // Forbidden, throttled or an HTML page: pause the relay path.
                    val app = context
                    if (app != null) try {
                        MaintenanceNetwork.pause(app, URL(base))
                        hold = MaintenanceNetwork.left(app, URL(base))
                    } catch (expected: Exception) {}
                    // Waits the remaining maintenance hold, or PauseTimes.cooldown(1) if the hold
                    // could not be read.
                    lost(hold ?: PauseTimes.cooldown(1))
                }
            }
        })
    }

    // Reconnect later, after the cooldown or backoff plus jitter.
    internal fun lost(cooldown: Long? = null) {
        foregroundOpen = false
        socket = null
        opened = null
        awaitingPong = false
        // Socket state is cleared even when inactive or retired; only the rescheduling is skipped.
        if (!active || retired) return
        nextTry = SystemClock.elapsedRealtime() + (cooldown ?: delay(base, retry++)) +
            Random.nextLong(500L)
        // At least 1 ms, so a past nextTry still posts rather than dialling inline.
        main.postDelayed({ connect() }, maxOf(1L, nextTry - SystemClock.elapsedRealtime()))
    }

    // Ping every 50 seconds while open; a pong missing for 15 seconds cancels the socket.
    internal fun heartbeat(gen: Int, ws: WebSocket) {
        main.postDelayed({
            if (!active || gen != generation || socket !== ws || !foregroundOpen) return@postDelayed
            if (ping(gen, ws)) heartbeat(gen, ws)
        }, 50_000L)
    }

    private fun ping(gen: Int, ws: WebSocket): Boolean {
        // A ping that cannot be queued cancels the socket, leaving onFailure to schedule the
        // retry.
        if (!ws.send("ping")) {
            ws.cancel()
            return false
        }
        awaitPong(gen, ws)
        return true
    }

    /**
     * The check runs 15 seconds later and cancels only if no pong has cleared the flag on the same
     * socket.
     */
    internal fun awaitPong(gen: Int, ws: WebSocket) {
        awaitingPong = true
        main.postDelayed({
            if (active && gen == generation && socket === ws && awaitingPong) ws.cancel()
        }, 15_000L)
    }
}
