/*
 * Tracks whether the app can reach the server and the PC from two inputs: call outcomes reported
 * through ok and failed, and Android default-network callbacks registered by watch. Every input
 * updates shared volatile fields and then calls decide, which derives one of three states. Only an
 * actual change of state posts a notification to listeners on the main looper. watch needs a
 * Context once, and later calls are ignored after registration has succeeded.
 */
package com.brarerio.claudereader

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

// Connection state as three plain words rather than colours.
//
// OFFLINE means no network or repeated failures to reach the server.
// PC_OFF is a separate state: the server answers but the PC is off, so
// messages wait for it.
object Connection {
    enum class State { ONLINE, PC_OFF, OFFLINE }

    @Volatile var state = State.ONLINE
        private set

    @Volatile private var consecutiveFails = 0
    @Volatile private var pcOn = true
    @Volatile var noNetwork = false
        private set
    private val main = Handler(Looper.getMainLooper())

    // Listeners are notified on the main thread; CopyOnWriteArrayList lets
    // them be added or removed while it iterates.
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    fun listen(l: () -> Unit) { listeners.addIfAbsent(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }

    // Success resets the failure count and, when known, records whether the PC is on;
    // each failure counts one more "can't reach".
    fun ok(pcOn: Boolean?) {
        consecutiveFails = 0
        // A null argument keeps the last known PC status, so a success that does not report it
        // leaves ONLINE or PC_OFF as it was.
        if (pcOn != null) this.pcOn = pcOn
        decide()
    }
    @Synchronized fun failed() {
        consecutiveFails++
        decide()
    }

    // Called on the main thread when the phone regains a network after having none.
    @Volatile var onNetworkBack: (() -> Unit)? = null

    private var watching = false
    @Synchronized fun watch(c: Context) {
        if (watching) return
        val cm = c.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        try {
            // Seed from the current network before the callback reports anything.
            noNetwork = cm.activeNetwork == null
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) {
                    val wasOffline = noNetwork
                    noNetwork = false
                    decide()
                    // onNetworkBack fires only on a transition from no network to available, not
                    // on every onAvailable.
                    if (wasOffline) main.post { onNetworkBack?.invoke() }
                }
                override fun onLost(n: Network) {
                    // Another network may still be active.
                    val active = cm.activeNetwork
                    // If the lost network is still the active one, or nothing is active, the phone
                    // counts as having no network; otherwise another network has taken over.
                    noNetwork = active == null || active == n
                    decide()
                }
            })
            // Set only after registration succeeds, so a failed attempt lets a later watch call
            // try again.
            watching = true
            decide()   // show the true starting state now
        } catch (e: Exception) {
            noNetwork = false    // can't observe, so assume reachable; failed() corrects it
        }
    }

    @Synchronized private fun decide() {
        val s = when {
            // Example: one failure keeps ONLINE, a second consecutive failure gives OFFLINE, and
            // one ok drops the count back to zero. Having no network outranks PC status.
            noNetwork || consecutiveFails >= 2 -> State.OFFLINE
            !pcOn -> State.PC_OFF
            else -> State.ONLINE
        }
        // Listeners are notified only on transitions, so repeated ok calls post nothing.
        if (s == state) return
        state = s
        main.post { listeners.forEach { it() } }
    }

    // Human-readable description of the current state.
    fun meaning(): String = when (state) {
        State.ONLINE -> "Online: the PC is on"
        State.PC_OFF -> "PC is offline: messages wait for it"
        // With a network present, OFFLINE here means at least two consecutive failures.
        State.OFFLINE -> if (noNetwork) "Offline: no internet" else "Offline: the server can't be reached"
    }
}
