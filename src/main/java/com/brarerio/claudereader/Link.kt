/*
 * Keeps one direct WebRTC data channel to the PC alive on demand and runs a small
 * question-and-answer protocol over it. All link state is changed on one HandlerThread: want(),
 * networkChanged() and shutdown() post there, maybeConnect() checks its guards, and connect()
 * builds a peer connection whose offer is sealed with E2E and traded through Relay. Every attempt
 * and teardown bumps generation, and each callback compares the generation it captured, so events
 * from a dead attempt are dropped. Incoming frames go through onFrame, which fills chunked answers
 * for ask() and picture() callers blocked on latches and hands the PC's own questions to a worker.
 * Failures close the link and schedule a retry with back-off.
 */
package com.brarerio.claudereader

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The direct, peer-to-peer link from the phone to the PC: a WebRTC data channel whose offer and
 * answer are traded end-to-end sealed through the relay server.
 *
 * Best effort throughout: if anything doesn't come together, the link is closed and tried again
 * later with a growing back-off.
 */
class Link(
    context: Context,
    private val prefs: Prefs,
    private val onNew: () -> Unit,
    private val onChange: (Boolean) -> Unit,
    // Fires when the link stops answering; reported at most once per link (stallReported).
    private val onStall: (String) -> Unit = {},
    // Fires every time the PC says hello on the link.
    private val onHello: () -> Unit = {},
    // Fires when the PC reports that a client started or stopped something ("a", "on").
    private val onRemote: (client: String, on: Boolean) -> Unit = { _, _ -> },
) {
    // State shared by every instance: the factory is built once per process, and current points at
    // the newest Link.
    companion object {
        /**
         * Soft wait in ms for a blob or picture answer to start arriving before the link is
         * suspected.
         */
        private const val FIRST_MS = 3000L
        private const val TAG = "PocketCrewLink"

        // Set once the phone decides WebRTC can't work on it, so the decision is made once
        // rather than on every attempt. (See factory().)
        private var broken = false

        /** The live instance, if any. */
        @Volatile
        var current: Link? = null

        /**
         * True only when a live instance exists and its channel has reached OPEN; with no instance
         * it is false.
         */
        val linked: Boolean get() = current?.open == true

        /**
         * Built lazily by factory() and kept for the life of the process; null until then, or for
         * good once WebRTC failed to start.
         */
        private var factory: PeerConnectionFactory? = null

        /**
         * Synchronized so two links starting together can't initialize WebRTC twice. Returns the
         * cached factory, or null once broken is set, so a phone that fails pays for the attempt
         * only once.
         */
        @Synchronized
        private fun factory(ctx: Context): PeerConnectionFactory? {
            if (factory != null || broken) return factory
            // Throwable rather than Exception, so errors such as a native library that won't load
            // also end in broken instead of a crash.
            try {
                // initialize must run before the builder; it is given the application context, so
                // no Activity is held.
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                        .createInitializationOptions()
                )
                factory = PeerConnectionFactory.builder()
                    .setOptions(PeerConnectionFactory.Options())
                    .createPeerConnectionFactory()
            } catch (t: Throwable) {
                // WebRTC isn't available on this phone; remember that and stop trying.
                broken = true
                Log.w(TAG, "WebRTC is not available on this phone: $t")
            }
            return factory
        }
    }

    /** Outstanding questions to the PC, by question id. */
    private val wantRes = ConcurrentHashMap<String, AskWait>()
    // Counter shared by ask() and picture(): ask() prefixes it with "ph" for string ids while
    // picture() uses the plain Int, so each request gets its own number.
    private val qs = AtomicInteger(1)

    // All mutable link state lives on this one thread. WebRTC hands its events to us from its own
    // threads, so everything that comes in through those is posted here.
    private val thread = HandlerThread("link").apply { start() }
    // Messages posted here run one at a time in order, which keeps the plain fields below
    // consistent.
    internal val handler = Handler(thread.looper)
    // Single thread, so the PC's questions are answered one at a time in arrival order; answering
    // can block in backpressure() without holding up the thread that delivers frames.
    private val worker = Executors.newSingleThreadExecutor() // answers the PC's questions off the link thread

    init {
        // Constructing a Link makes it the current one; shutdown() clears it only if it is still
        // this instance.
        current = this
    }

    // Whether some caller wants the link now; only want() changes it, on the link thread.
    private var wanted = false
    // For example, an attempt started at generation 4 posts fail() only while generation is still
    // 4; once close() bumps it to 5, that post does nothing.
    internal var generation = 0   // bumped on every attempt and teardown; callbacks carry the generation they were born with
    private var pc: PeerConnection? = null
    private var dc: DataChannel? = null
    // Volatile because ask(), picture() and the static linked read it from other threads.
    @Volatile var open = false; private set
    private var conn = ""         // this attempt's connection id, so we only ever apply our own answer
    // True from connect() until the channel opens or close() runs; it stops maybeConnect() from
    // starting a second attempt.
    internal var connecting = false
    // Wall-clock ms before which maybeConnect() won't try; set by fail() and cleared by
    // networkChanged().
    private var nextTry = 0L
    // Counts attempts in a row that never opened; reset to 0 on open and on a network change, it
    // picks the back-off step in fail().
    internal var failures = 0
    internal var lastHeard = 0L      // last thing the PC said; a quiet channel gets pinged
    // When the current channel opened; used only to say how long the link lasted when it stalls.
    private var openedAt = 0L
    @Volatile private var stalled = false   // set when we stop trusting that answers are coming from the PC
    // Runs every 15 s on the link thread while open; first posted when the channel opens and
    // removed by close().
    internal val pinger = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once the link has closed.
            if (!open) return
            // Something has to notice a link that has died quietly.
            if (System.currentTimeMillis() - lastHeard > 45_000) {
                // Pings go out every 15 s, so 45 s without any frame spans about three unanswered
                // pings; e.g. lastHeard 46 000 ms ago fails the link, which also schedules a
                // retry.
                fail("the PC went quiet")
                return
            }
            send(JSONObject().put("t", "ping"))
            handler.postDelayed(this, 15_000)
        }
    }

    /** An outstanding picture request, gathered from its chunks. */
    private class PicWait {
        /**
         * Opened once: when every chunk is in, on a pic-miss, or by close(); result stays null in
         * the last two cases.
         */
        val latch = CountDownLatch(1)
        var result: ByteArray? = null
        /**
         * Sized by the first chunk's "of" count; later chunks reuse that array even if their count
         * differs.
         */
        var parts: Array<ByteArray?>? = null
    }

    /** Outstanding picture requests, by question number. */
    private val waits = ConcurrentHashMap<Int, PicWait>()

    /** An outstanding question to the PC; the answer may arrive in several parts. */
    private class AskWait {
        val latch = CountDownLatch(1)
        var result: Any? = null     // ByteArray for a blob, String for everything else
        var parts: Array<Any?>? = null
    }

    /** Ask the PC for something and get whatever it answers -- a String, or bytes for a blob. */
    fun ask(p: JSONObject, timeoutMs: Long = 10_000): Any? {
        // Returning null at once lets callers fall back without waiting: no link, a PC that hasn't
        // said hello with v 2 or more, or a link already stalled.
        if (!open || pcVersion < 2) return null   // a PC old enough not to know this ignores it forever
        if (stalled) return null
        // onFrame finds replies in wantRes by exactly this string.
        val id = "ph" + qs.getAndIncrement()
        val wait = AskWait()
        // Registered before sending so a fast reply finds its entry; the finally removes it on
        // every exit, so late chunks are then ignored.
        wantRes[id] = wait
        try {
            if (!send(JSONObject().put("t", "get").put("q", id).put("p", p))) return null
            // How long to wait for an answer to start arriving before suspecting the link.
            val soft = if (p.optString("action") == "blob") FIRST_MS else 5000L
            // Either a finished result or a first chunk counts as proof that the PC is answering.
            val arrived = waitFor(wait.latch, soft, timeoutMs, p.optString("action")) { wait.result != null || wait.parts != null }
            // On a miss or close() the latch opens with result still null, so arrived is true but
            // null is returned.
            return if (arrived) wait.result else null
        } finally {
            wantRes.remove(id)
        }
    }

    /** Ask the PC a question given as string parameters; its answer parsed as JSON, or null. */
    fun askJson(params: Map<String, String>): JSONObject? {
        val q = JSONObject()
        for ((k, v) in params) q.put(k, v)
        // The history is allowed a longer wait than anything else.
        val t0 = System.currentTimeMillis()
        // History gets 30 s; every other action gets 10 s, the same as ask()'s default.
        val r = ask(q, if (params["action"] == "history") 30_000 else 10_000)
        // A ByteArray answer fails this cast and is treated like no answer.
        val text = r as? String ?: run {
            log("asked the PC for ${params["action"]}: no answer")
            return null
        }
        return try {
            JSONObject(text).also {
                log("asked the PC for ${params["action"]}: ${text.length} characters in ${System.currentTimeMillis() - t0} ms")
            }
        } catch (e: Exception) { null }
    }

    /** A blob from the PC -- a message's ("m") or a reply's ("r") picture. */
    fun blob(what: String, id: Long, n: Int, reply: Boolean, timeoutMs: Long = 30_000): ByteArray? =
        ask(
            JSONObject().put("action", "blob")
                .put("kind", if (reply) "r" else "m")
                .put("what", what).put("id", id).put("n", n),
            timeoutMs,
        ) as? ByteArray

    /** Answer a question received from the PC, from this phone's own cache and files. */
    private fun answer(q: String, p: JSONObject) {
        // Runs on the worker. An exception from the cache or images, or an unknown action, gives
        // null, which reply() sends to the PC as a miss.
        val result: Any? = try {
            when (p.optString("action")) {
                "ids" -> Cache.shared(app, prefs.url).ids().toString()
                "rows" -> Cache.shared(app, prefs.url)
                    .byIds(list(p, "m"), list(p, "r")).toString()
                "blob" -> Images.localSealed(
                    p.optString("what"),
                    p.optLong("id"),
                    p.optInt("n"),
                    p.optString("kind") == "r",
                )
                else -> null
            }
        } catch (e: Exception) {
            log("answer: $e"); null
        }
        reply(q, result)
    }

    // Reads a JSON array of ids as Longs; a missing key gives an empty list, and entries that
    // aren't numbers become 0 through optLong.
    private fun list(p: JSONObject, key: String): List<Long> =
        p.optJSONArray(key)?.let { (0 until it.length()).map { i -> it.optLong(i) } } ?: emptyList()

    /** Send an answer back in chunks; no answer is sent as a miss. */
    private fun reply(q: String, out: Any?) {
        // A miss is one frame carrying miss=1 and no chunk index.
        if (out == null) {
            send(JSONObject().put("t", "res").put("q", q).put("miss", 1))
            return
        }
        if (out is ByteArray) {
            val chunk = 49152
            // Chunks of 49 152 bytes; n rounds up and is at least 1, so an empty array still sends
            // one empty chunk. E.g. 100 000 bytes gives n = 3: 49 152, 49 152 and 1 696.
            val n = maxOf(1, (out.size + chunk - 1) / chunk)
            var i = 0
            while (i < n) {
                // Checked before every chunk, so a large answer is fed out at the channel's pace
                // instead of queuing all at once.
                backpressure()
                val slice = out.copyOfRange(i * chunk, minOf(out.size, (i + 1) * chunk))
                // A failed send stops the rest, since the PC can't put the answer together without
                // every part.
                if (!send(JSONObject().put("t", "res").put("q", q).put("i", i).put("of", n)
                    .put("b64", Base64.encodeToString(slice, Base64.NO_WRAP)))) return
                i++
            }
            return
        }
        val s = out.toString()
        // Chunk the text to the same size as a picture.
        val chunk = 49152
        // Text is cut by UTF-16 characters, not bytes; e.g. 120 000 characters gives three frames,
        // and an empty string still sends one frame with an empty "s".
        val n = maxOf(1, (s.length + chunk - 1) / chunk)
        for (i in 0 until n) {
            backpressure()
            if (!send(JSONObject().put("t", "res").put("q", q).put("i", i).put("of", n)
                    .put("s", s.substring(i * chunk, minOf(s.length, (i + 1) * chunk)))
            )) return
        }
    }

    // Wait while more than 1 MiB is queued on the channel.
    private fun backpressure() {
        // Polls every 15 ms and stops as soon as the link closes or dc is gone, so a dead channel
        // doesn't hold the worker here.
        while (open && (dc?.bufferedAmount() ?: 0L) > 1_048_576L) Thread.sleep(15)
    }

    /**
     * Wait a short time for an answer to start arriving; once it has, wait out the rest. If nothing
     * came, the link is marked stalled, the PC is pinged, and the link fails if it stays quiet.
     */
    private fun waitFor(
        latch: CountDownLatch, softMs: Long, hardMs: Long, what: String, started: () -> Boolean,
    ): Boolean {
        // Returns true when the latch opened, which includes a miss or close(); false only on
        // timeout.
        val t0 = System.currentTimeMillis()
        // First phase waits the soft limit, capped by the hard one; e.g. soft 5 000 and hard 10
        // 000 waits 5 s first.
        if (latch.await(minOf(softMs, hardMs), TimeUnit.MILLISECONDS)) return true
        // Once chunks have started, waits what is left of the hard limit from t0, so the total
        // stays within hardMs; e.g. 5 s spent of 10 s leaves 5 s.
        if (started()) return latch.await(maxOf(0L, hardMs - (System.currentTimeMillis() - t0)), TimeUnit.MILLISECONDS)
        // Nothing to diagnose once the link has closed.
        if (!open) return false
        val quiet = System.currentTimeMillis() - lastHeard
        // Only the first timeout while not stalled acts; later callers just return false, and
        // ask() and picture() return null at once while stalled.
        if (!stalled) {
            stalled = true
            log("no answer from the PC for $what in $softMs ms (last heard $quiet ms ago): asking the server instead")
            // onStall fires once per opened link, even if stalled is cleared and set again.
            if (!stallReported) {
                stallReported = true
                val linkedSec = (System.currentTimeMillis() - openedAt) / 1000
                onStall("the direct link stopped answering ($what; the PC was last heard ${quiet / 1000} s before; linked $linkedSec s)")
            }
            // The ping goes out from the link thread; any frame back clears stalled in onMessage.
            handler.post { send(JSONObject().put("t", "ping")) }
            handler.postDelayed({
                // After 5 s the link fails only if it is still open, still stalled and nothing
                // came in those 5 s.
                if (open && stalled && System.currentTimeMillis() - lastHeard > 5000) fail("the PC stopped answering")
            }, 5000)
        }
        return false
    }

    /** A picture, fetched over the link. */
    fun picture(id: Long, n: Int, reply: Boolean, timeoutMs: Long = 15_000): ByteArray? {
        // Unlike ask(), this doesn't wait for the PC's hello.
        if (!open || stalled) return null
        // The PC answers with "pic" or "pic-miss" frames carrying this same number.
        val q = qs.getAndIncrement()
        val wait = PicWait()
        waits[q] = wait
        try {
            if (!send(JSONObject().put("t", "pic").put("q", q)
                    .put("id", id).put("n", n).put("reply", reply))) return null
            // Only a first chunk counts as started, since result is set only after every chunk is
            // in.
            val got = waitFor(wait.latch, FIRST_MS, timeoutMs, "picture $id") { wait.parts != null }
            if (!got) return null
            // Null after a pic-miss or when close() released the latch.
            return wait.result
        } finally {
            waits.remove(q)
        }
    }

    // wanted is checked again when this runs, so a want(true) in the meantime keeps the link.
    private val closeLater = Runnable { if (!wanted) close("not needed now") }
    private fun log(s: String) = Log.d(TAG, s)

    /**
     * Turn the link on or off. Turning it off does not drop it immediately -- it is closed 30
     * seconds later if it is still not wanted by then.
     */
    fun want(on: Boolean) = handler.post {
        // Runs on the link thread, so wanted and the pending closeLater stay in step with
        // maybeConnect().
        val was = wanted
        wanted = on
        if (on) {
            // Cancels a delayed close left by an earlier want(false).
            handler.removeCallbacks(closeLater)
            maybeConnect()
        } else if (was && (open || connecting)) {
            handler.postDelayed(closeLater, 30_000)
        }
    }

    /**
     * The phone moved to a different network: the old link is torn down, the retry cooldown is
     * cleared, and one attempt is made shortly on whatever is now underneath.
     */
    fun networkChanged() = handler.post {
        // Cleared so the new network isn't held back by back-off earned on the old one.
        failures = 0
        nextTry = 0
        if (open || connecting) close("the network changed")
        // maybeConnect() still rechecks wanted, online() and its other guards when this runs.
        handler.postDelayed({ maybeConnect() }, 1500)
    }

    // quitSafely lets messages already due run but drops delayed ones such as retries and the
    // pinger.
    fun shutdown() = handler.post {
        close("app closed")
        thread.quitSafely()
        worker.shutdown()
        // Cleared only if no newer Link has replaced this one.
        if (current === this) current = null
    }

    private val app = context.applicationContext
    private val random = SecureRandom()

    // True only when the active network reports internet capability; any exception counts as
    // offline.
    private fun online(): Boolean {
        return try {
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) { false }
    }

    // Every guard returns quietly and nothing is rescheduled here; retries come from fail(),
    // want() and networkChanged().
    private fun maybeConnect() {
        if (!wanted || open || connecting) return
        // Holds off until the back-off set by fail() has passed.
        if (System.currentTimeMillis() < nextTry) return
        if (!E2E.on) return
        // The offer is sealed and relayed, so a url and key are needed.
        if (prefs.url.isEmpty() || prefs.key.isEmpty()) return
        if (!online()) return
        val f = factory(app) ?: return   // no WebRTC on this phone
        connect(f)
    }

    private fun relay() = Relay(prefs.url, prefs.key)

    private fun connect(factory: PeerConnectionFactory) {
        connecting = true
        // The new generation is captured as gen; every callback below compares against it.
        val gen = ++generation
        // 8 random bytes as 16 lowercase hex characters; e.g. bytes 0x0a and 0xff give "0aff".
        conn = ByteArray(8).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        log("connecting ($conn)")

        val ice = listOf(PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer())
        val cfg = PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Gathering once with TCP candidates off lets gathering reach COMPLETE, which the
            // offer waits for.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
        }

        // Collect every candidate (host + STUN) into the offer so we send one message, not a storm.
        val gathered = CountDownLatch(1)
        // Only gathering completion and connection state matter; candidates aren't trickled, since
        // the offer carries them all.
        val connection = factory.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onIceCandidate(c: org.webrtc.IceCandidate) {}
            override fun onIceCandidatesRemoved(c: Array<out org.webrtc.IceCandidate>) {}
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
                if (s == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown()
            }
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
                // FAILED, DISCONNECTED and CLOSED fail the link, posted to the link thread and
                // dropped if the generation has moved on.
                when (s) {
                    PeerConnection.PeerConnectionState.FAILED,
                    PeerConnection.PeerConnectionState.DISCONNECTED,
                    PeerConnection.PeerConnectionState.CLOSED ->
                        handler.post { if (gen == generation) fail("connection $s") }
                    else -> {}
                }
            }
            override fun onAddStream(s: org.webrtc.MediaStream) {}
            override fun onRemoveStream(s: org.webrtc.MediaStream) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(r: org.webrtc.RtpReceiver, s: Array<out org.webrtc.MediaStream>) {}
        })
        // fail() closes and backs off, as for any attempt that never opened.
        if (connection == null) { fail("no connection made"); return }
        pc = connection

        // The phone creates the channel itself, so onDataChannel stays empty; ordered delivery
        // keeps chunks in the order they were sent.
        val channel = connection.createDataChannel("link", DataChannel.Init().apply { ordered = true })
        dc = channel
        channel.registerObserver(object : DataChannel.Observer {
            override fun onStateChange() {
                // State is read on the WebRTC thread, then handled on the link thread.
                val s = channel.state()
                handler.post {
                    if (gen != generation) return@post
                    when (s) {
                        // The !open check makes a repeated OPEN event harmless.
                        DataChannel.State.OPEN -> if (!open) {
                            // Opening resets the back-off count, the stall flags and lastHeard, so
                            // the pinger starts with a fresh 45 s window.
                            open = true; connecting = false; failures = 0
                            lastHeard = System.currentTimeMillis()
                            stalled = false; stallReported = false; openedAt = lastHeard
                            log("linked directly to the PC")
                            onChange(true)
                            // The PC's own hello later sets pcVersion, which ask() and share()
                            // depend on.
                            send(JSONObject().put("t", "have"))
                            send(JSONObject().put("t", "hello").put("v", 2))
                            handler.postDelayed(pinger, 15_000)
                        }
                        // Going through fail() means a channel that had been open gets a 5 s
                        // cooldown before the next try.
                        DataChannel.State.CLOSED -> fail("closed")
                        else -> {}
                    }
                }
            }
            override fun onBufferedAmountChange(p: Long) {}
            override fun onMessage(b: DataChannel.Buffer) {
                // Copies the remaining bytes out of the buffer; String(bytes) decodes them as
                // UTF-8.
                val bytes = ByteArray(b.data.remaining()).also { b.data.get(it) }
                // Any frame at all counts as proof of life and ends a stall.
                lastHeard = System.currentTimeMillis(); stalled = false   // anything from the PC settles the question
                onFrame(String(bytes))
            }
        })

        // Offer, then setLocalDescription, then a wait for gathering, then sendOffer; a failure at
        // any step posts fail() for this generation.
        connection.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                connection.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        handler.post {
                            if (gen != generation) return@post
                            // Give gathering a moment to finish, but never block forever.
                            Thread {
                                // A separate thread waits up to 3 s for COMPLETE so the link
                                // thread isn't blocked; after 3 s the offer goes out with whatever
                                // was gathered.
                                gathered.await(3, TimeUnit.SECONDS)
                                // The generation is checked again after the wait.
                                handler.post { if (gen == generation) sendOffer(gen, connection) }
                            }.start()
                        }
                    }
                    override fun onSetFailure(e: String?) { handler.post { if (gen == generation) fail("offer not set: $e") } }
                }, sdp)
            }
            override fun onCreateFailure(e: String?) { handler.post { if (gen == generation) fail("no offer: $e") } }
        }, MediaConstraints())

        // Give up if no answer comes.
        handler.postDelayed({ if (gen == generation && !open) fail("no connection in time") }, 25_000)
    }

    private fun sendOffer(gen: Int, connection: PeerConnection) {
        // Read now, after gathering, so its SDP carries the candidates.
        val local = connection.localDescription ?: run { fail("no offer"); return }
        // A null from sealLink fails the attempt with "no key".
        val body = E2E.sealLink("offer", JSONObject()
            .put("conn", conn).put("sdp", local.description).put("type", "offer"))
            ?: run { fail("no key"); return }
        // Copied so the polling thread compares against this attempt's id even if a later attempt
        // replaces conn.
        val myConn = conn
        Thread {
            try {
                // Network calls run on their own thread; an exception from the relay becomes a
                // server failure for this generation.
                relay().signal("pc", body)
                // Poll for the PC's answer for up to 15 seconds.
                val deadline = System.currentTimeMillis() + 15_000
                var since = 0L
                // The loop also ends once generation changes, so a closed or replaced attempt
                // stops polling.
                while (System.currentTimeMillis() < deadline && gen == generation) {
                    // One poll every 700 ms, about 21 within the 15 s.
                    Thread.sleep(700)
                    for ((ts, sealed) in relay().signals(since)) {
                        // Later polls pass the newest timestamp seen so far.
                        since = maxOf(since, ts)
                        // Signals that don't open as an answer, or that answer another conn, are
                        // skipped.
                        val a = E2E.openLink("answer", sealed) ?: continue
                        if (a.optString("conn") != myConn) continue
                        handler.post {
                            if (gen != generation) return@post
                            connection.setRemoteDescription(object : SdpObserverAdapter() {
                                override fun onSetFailure(e: String?) {
                                    handler.post { if (gen == generation) fail("answer not set: $e") }
                                }
                            }, SessionDescription(SessionDescription.Type.ANSWER, a.getString("sdp")))
                        }
                        // The first matching answer ends the thread; the channel's OPEN event then
                        // finishes the link.
                        return@Thread
                    }
                }
                // Reached when 15 s pass without a match; if the generation changed instead, this
                // post does nothing.
                handler.post { if (gen == generation) fail("the PC didn't answer") }
            } catch (e: Exception) {
                handler.post { if (gen == generation) fail("server: ${e.message}") }
            }
        }.start()
    }

    /** Tell the PC that a reply was sent. */
    fun replied() {
        // Does nothing while unlinked.
        if (open) send(JSONObject().put("t", "sent"))
    }

    /** Hand the PC something shared, given as JSON text. true if it went out. */
    fun share(kind: String, value: String): Boolean {
        // Needs a PC of version 3 or more, and value must parse as a JSON object; otherwise false
        // without sending.
        if (!open || pcVersion < 3) return false
        val v = try { JSONObject(value) } catch (e: Exception) { return false }
        // The value is nested as a JSON object, not as a string.
        return send(JSONObject().put("t", "shared").put("k", kind).put("v", v))
    }

    /** The PC's announced version on THIS link; 0 until it says hello (and 0 again after every reconnect). */
    @Volatile
    private var pcVersion = 0

    // Returns false when there is no channel or sending throws, otherwise the channel's own
    // result; frames go as JSON text (binary false).
    internal fun send(frame: JSONObject): Boolean {
        return try {
            val ch = dc ?: return false
            val buf = ByteBuffer.wrap(frame.toString().toByteArray())
            ch.send(DataChannel.Buffer(buf, false))
        } catch (e: Exception) { false }
    }

    /** Handle one frame from the PC. */
    private fun onFrame(s: String) {
        // Frames that aren't JSON are dropped.
        val f = try { JSONObject(s) } catch (e: Exception) { return }
        when (f.optString("t")) {
            "res" -> {
                val w = wantRes[f.optString("q")] ?: return   // a question we are no longer asking
                // Locked on the wait so chunks for one question are filed one at a time.
                synchronized(w) {
                    // The PC has no answer: stop waiting now.
                    if (f.optInt("miss") == 1) { w.latch.countDown(); return }
                    // The count is clamped to 1..5000, so a bad "of" can't make a huge array; e.g.
                    // of=0 becomes 1.
                    val total = f.optInt("of", 1).coerceIn(1, 5000)
                    val parts = w.parts ?: arrayOfNulls<Any?>(total).also { w.parts = it }
                    val i = f.optInt("i")
                    // Out-of-range indexes are ignored; a repeated index overwrites the earlier
                    // part.
                    if (i in parts.indices) {
                        // An answer is either a string or bytes.
                        parts[i] = if (f.has("b64")) Base64.decode(f.optString("b64"), Base64.DEFAULT)
                                   else f.optString("s")
                    }
                    // The answer is joined and the latch opened only once every slot is filled.
                    if (parts.all { it != null }) {
                        // Put one answer back together, whichever way it was carried.
                        w.result = if (parts[0] is ByteArray) {
                            ByteArrayOutputStream().also { o -> for (p in parts) o.write(p as ByteArray) }.toByteArray()
                        } else {
                            parts.joinToString("") { it as String }
                        }
                        w.latch.countDown()
                    }
                }
            }
            "shared" -> {
                val v = f.optJSONObject("v") ?: return
                // The nested object is passed on as text together with its kind.
                Handover.fromLink(f.optString("k"), v.toString())
            }
            "hello" -> {
                // A hello without v counts as version 1, below what ask() needs.
                pcVersion = f.optInt("v", 1)
                onHello()
            }
            "new" -> {
                // A "new" frame runs both the owner's callback and MainActivity.listChanged;
                // "chats" runs only the latter.
                onNew()
                MainActivity.listChanged()
            }

            "remote" -> onRemote(f.optString("a"), f.optBoolean("on"))


            "chats" -> MainActivity.listChanged()
            "get" -> { worker.execute { answer(f.optString("q"), f.optJSONObject("p") ?: JSONObject()) } }
            // The PC doesn't have the picture: stop waiting for it.
            "pic-miss" -> waits[f.optInt("q")]?.latch?.countDown()
            // One chunk of a picture we asked for.
            "pic" -> {
                val w = waits[f.optInt("q")] ?: return   // a question we are no longer asking
                synchronized(w) {
                    // Pictures clamp the chunk count to 1..2000.
                    val total = f.optInt("of", 1).coerceIn(1, 2000)
                    val parts = w.parts ?: arrayOfNulls<ByteArray>(total).also { w.parts = it }
                    val i = f.optInt("i")
                    if (i in parts.indices) {
                        // Each chunk is base64 text; a repeated index replaces the earlier chunk.
                        parts[i] = Base64.decode(f.optString("b64"), Base64.DEFAULT)
                    }
                    if (parts.all { it != null }) {
                        w.result = ByteArrayOutputStream()
                            .also { o -> for (p in parts) o.write(p!!) }
                            .toByteArray()
                        w.latch.countDown()
                    }
                }
            }
        }
    }

    // Runs on the link thread: closes, then sets nextTry and schedules the next look.
    internal fun fail(why: String) {
        val wasOpen = open
        close(why)
        if (!wasOpen) {
            // Back off before trying again, so a PC that is genuinely not there isn't hammered with offers.
            failures++
            nextTry = System.currentTimeMillis() + when (failures) { 1 -> 15_000; 2 -> 60_000; 3 -> 300_000; else -> 900_000 }
        } else {
            // A link that had opened and then dropped retries after 5 s, and failures stays as it
            // was (0 after the open).
            nextTry = System.currentTimeMillis() + 5_000
        }
        // Come back around once the cooldown drops, so a link the PC can actually reach gets made by
        // itself rather than only the next time something happens to look.
        handler.postDelayed({ maybeConnect() }, maxOf(1_000L, nextTry - System.currentTimeMillis()))
    }

    /** onStall fires at most once per link; reset when a link opens. */
    internal var stallReported = false

    // Every teardown ends here: fail(), the delayed close from want(), networkChanged() and
    // shutdown().
    private fun close(why: String) {
        generation++            // any callbacks already in flight now belong to a dead connection
        val was = open
        // pcVersion goes back to 0, so ask() and share() wait for the next hello.
        open = false; connecting = false; pcVersion = 0; handler.removeCallbacks(pinger)
        // Anything still waiting on the PC is answered with nothing, rather than being left to sit
        // out its whole timeout on a channel that is gone.
        for (w in waits.values) w.latch.countDown()
        for (w in wantRes.values) w.latch.countDown()
        // Throwables during teardown are swallowed so the fields below are still reset.
        try { dc?.unregisterObserver(); dc?.close(); dc?.dispose() } catch (e: Throwable) {}
        try { pc?.close(); pc?.dispose() } catch (e: Throwable) {}
        dc = null; pc = null
        // onChange(false) fires only when a link that was open ends, matching the single
        // onChange(true) at open.
        if (was) { log("the direct link ended ($why)"); onChange(false) } else log("not linked ($why)")
    }

    // Empty defaults, so the observers above override only the callbacks they use.
    private open class SdpObserverAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) {}
        override fun onSetFailure(e: String?) {}
    }
}
