/*
 * Runs ReaderService under Robolectric against a RelayStandIn loaded from stubs/sample.json, and
 * checks what the service speaks, acks, alerts and records in Prefs. ReaderService.send only
 * queues a started-service intent, so each test follows every send with deliver, which hands that
 * intent to one shared service controller. Polling runs on background threads, so results are
 * awaited with until, which idles the main looper between short sleeps. Speech comes from the
 * newest ShadowTextToSpeech instance and alerts from the shadow NotificationManager. Each test
 * shares the prefs set by pair, the stand and the controller, and all three are torn down after
 * it.
 */
package com.brarerio.claudereader

import android.app.NotificationManager
import android.speech.tts.TextToSpeech
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class ReaderServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stand = RelayStandIn(File("stubs/sample.json"))
    /**
     * pair writes the relay address and keys into Prefs and also points Handover's static app and
     * prefs at this test, so the service and Handover read the same settings.
     */
    private val prefs = pair(app, stand)
    /**
     * Stays null until the first deliver, which builds the service from the first queued intent;
     * later intents reuse this controller.
     */
    private var reader: ServiceController<ReaderService>? = null

    @After fun stop() {
        // Destroys the service only if a test delivered an intent; stand.close must still run so
        // the next test can open its own relay.
        reader?.destroy()
        stand.close()
        E2E.keyB64 = ""
    }

    /** Hand the service what ReaderService.send started, as Android would. */
    private fun deliver() {
        // Pops the intent that the last send queued; the service then receives exactly what
        // Android would have started.
        val intent = shadowOf(app).nextStartedService
        val r = reader
        // The first delivery creates and starts the service with start id 1, then completes the
        // newest TextToSpeech init with SUCCESS, because without it nothing could be spoken. Later
        // deliveries send the new intent to the running service with start id 2.
        if (r == null) reader = Robolectric.buildService(ReaderService::class.java, intent).create().startCommand(0, 1)
            .also { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS) }
        else r.withIntent(intent).startCommand(0, 2)
    }

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
    /**
     * Keeps only the "message_alert" channel, so notices on other channels, such as
     * "pc-approvals", never count as message alerts.
     */
    private fun alerts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == "message_alert" }

    /** The app starts the reader; the first poll marks where the chats stand. */
    private fun started() {
        ReaderService.send(app, "start")
        deliver()
        // A lastHeard above zero is the sign that the first poll has recorded where the chats
        // stand; tests add messages only after this point, so those messages count as new.
        until("the first poll") { prefs.lastHeard > 0 }
    }

    @Test fun aMessageTheRelayTakesWhileItRunsIsReadAloudAckedAndAlerted() {
        started()
        val id = stand.addMessage("trip-notes", "The ferry leaves at nine.")
        ReaderService.send(app, "poll_now")
        deliver()
        until("spoken") { "The ferry leaves at nine." in spoken() }
        // acked returns a pair for the "phone" reader whose first value is the acked message id;
        // the wait ends only once the ack has reached the relay.
        until("acked") { stand.acked("phone")?.first == id }
        assertEquals(id, prefs.heardIn("trip-notes"))
        // single() also proves that exactly one message alert was posted for the one new message.
        assertEquals("The ferry leaves at nine.", alerts().single().extras.getString("android.text"))
    }

    @Test fun mutedOrPausedItAlertsButLeavesTheMessageUnheard() {
        started()
        val before = prefs.heardIn("trip-notes")
        // Muting is set before the message arrives; the first wait then only needs an alert to
        // appear.
        prefs.muted = true
        stand.addMessage("trip-notes", "Muted news.")
        ReaderService.send(app, "poll_now")
        deliver()
        until("alerted") { alerts().isNotEmpty() }
        prefs.muted = false
        ReaderService.send(app, "pause")
        deliver()
        stand.addMessage("trip-notes", "Paused news.")
        ReaderService.send(app, "poll_now")
        deliver()
        // single() requires exactly one message alert at this point, so the alert for the paused
        // message stands in place of the muted one's rather than beside it.
        until("alerted again") { alerts().single().extras.getString("android.text") == "Paused news." }
        assertEquals(emptyList<String>(), spoken())
        assertEquals(before, prefs.heardIn("trip-notes"))
        assertNull(stand.acked("phone"))
    }

    @Test fun skipEndsOnlyTheMessageReadAndWhatWasHeardIsNotReadAgain() {
        started()
        ReaderService.send(app, "pause")
        deliver()
        // Caught up from the main screen's missed box before the reader polled them.
        val texts = listOf("One.", "Two.", "Three.")
        // readFrom is called straight on the running instance, so ReaderService.instance must
        // already be set by started(); the three messages get their ids from the stand, which also
        // holds them for the later poll.
        ReaderService.instance!!.readFrom(texts.map { Message(stand.addMessage("trip-notes", it), "trip-notes", "", it, 0L) })
        ReaderService.send(app, "skip")
        deliver()
        until("the other two") { "Three." in spoken() }
        ReaderService.send(app, "resume")
        deliver()
        // After resume, a poll that reaches the relay posts an alert; waiting for it ensures the
        // poll has run before the spoken list is checked.
        until("polled") { alerts().isNotEmpty() }
        // Each text appears exactly once: skipping "One." did not drop "Two." or "Three.", and the
        // poll after resume did not read them again.
        assertEquals(texts, spoken())
    }

    @Test fun pairedWithAnotherRelayItReadsThatRelaysNewMessages() {
        started()
        stand.addMessage("trip-notes", "One.")
        val two = stand.addMessage("trip-notes", "Two.")
        ReaderService.send(app, "poll_now")
        deliver()
        until("heard") { prefs.heardIn("trip-notes") == two }
        // use closes the second relay at the end of the block, even if a wait fails.
        RelayStandIn(File("stubs/sample.json")).use { other ->
            pair(app, other)
            ReaderService.send(app, "start")
            deliver()
            // The wait ends only when lastHeard drops below the id two from the first relay, which
            // shows the new mark was taken from the second relay and not kept from the first.
            until("the other relay's first poll") { prefs.lastHeard < two }
            other.addMessage("garden-plan", "From the other relay.")
            ReaderService.send(app, "poll_now")
            deliver()
            until("spoken") { "From the other relay." in spoken() }
        }
    }

    @Test fun aPinnedChatWithItsDingOnDingsOnItsNewMessages() {
        prefs.pinned = setOf("garden-plan")
        // Giving the pinned chat its sound as well is what allows the ding; pinned alone would not
        // show that.
        prefs.pinSound = prefs.pinned
        started()
        stand.addMessage("garden-plan", "Water the basil.")
        ReaderService.send(app, "poll_now")
        deliver()
        // The chat's first sight marks where it stands; its next message dings.
        until("marked") { "garden-plan" in prefs.pinSoundSeen }
        stand.addMessage("garden-plan", "Pick the tomatoes.")
        ReaderService.send(app, "poll_now")
        deliver()
        // The ding is observed through its log entry under the "PocketCrewPin" tag.
        until("the ding") { ShadowLog.getLogsForTag("PocketCrewPin").isNotEmpty() }
    }

    @Test fun aPushWakesTheRunningReaderOrElseBadgeJobCountsTheNewMessages() {
        val push = Robolectric.buildService(PushService::class.java).create().get()
        // Marks everything up to "Seen already." as heard, so only the garden-plan message counts:
        // the badge title reads "1 new message".
        prefs.lastHeard = stand.addMessage("trip-notes", "Seen already.")
        stand.addMessage("garden-plan", "Water the basil.")
        push.onMessageReceived(RemoteMessage(mapOf("kind" to "new")))
        until("badge") { alerts().isNotEmpty() }
        assertEquals("1 new message", alerts().single().extras.getString("android.title"))
        // The push posted the badge without starting the reader, since no started-service intent
        // is queued.
        assertNull(shadowOf(app).nextStartedService)

        started()
        stand.addMessage("garden-plan", "The tomatoes are ripe.")
        push.onMessageReceived(RemoteMessage(mapOf("kind" to "new")))
        // peekNextStartedService leaves the intent queued, so the deliver that follows still
        // receives the "poll_now" the push sent.
        assertEquals("poll_now", shadowOf(app).peekNextStartedService().action)
        deliver()
        until("spoken") { "The tomatoes are ripe." in spoken() }
    }

    @Test fun whileThePcTalksMessagesWaitAndThePhoneReadsWhatThePcDidNotHear() {
        // Reports the PC as in use through the relay before the service starts, so the first poll
        // finds the PC talking.
        Relay(stand.url, stand.key).presence(mapOf("used" to "pc"))
        started()
        until("the PC talks") { Handover.pcTalks() }
        val heardByPc = stand.addMessage("trip-notes", "The PC read this one.")
        val left = stand.addMessage("garden-plan", "Nobody read this one.")
        ReaderService.send(app, "poll_now")
        deliver()
        until("waiting") { ReaderService.instance?.waitingPickup == true }
        assertEquals(emptyList<String>(), spoken())
        // Marks the trip-notes message as heard, as if the PC had read it, before handing over.
        prefs.setHeardIn("trip-notes", heardByPc)
        Handover.toggle(app)
        until("spoken") { "Nobody read this one." in spoken() }
        assertEquals(listOf("Nobody read this one."), spoken())
        until("acked") { stand.acked("phone")?.first == left }
    }

    @Test fun aChatThePcForgotLeavesThePhonesCacheAndTheForgetIsMarkedDone() {
        val cache = Cache.shared(app, prefs.url)
        // Fills the phone's cache with the chat's whole history first, so an empty page later can
        // only come from the forget.
        cache.put(Relay(prefs.url, prefs.key).history("trip-notes", 0, 0))
        assertFalse(cache.page("trip-notes", 10).messages.isEmpty())
        stand.pc.deleteChat("trip-notes")
        started()
        until("forgotten") { cache.page("trip-notes", 10).messages.isEmpty() }
        // The forget is done once the relay's list of pending forgets is empty.
        until("done") { Relay(prefs.url, prefs.key).forgets().isEmpty() }
    }

    @Test fun aWaitingPcRequestPostsItsNoticeThatOpensTheRequests() {
        started()
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        until("the notice") { notices.allNotifications.any { it.channelId == "pc-approvals" } }
        // savedIntent is the intent wrapped in the notice's PendingIntent; its OPEN_REQUESTS extra
        // must be true for the notice to open the requests.
        val open = shadowOf(notices.allNotifications.single { it.channelId == "pc-approvals" }.contentIntent).savedIntent
        assertEquals(true, open.getBooleanExtra(PcNotices.OPEN_REQUESTS, false))
    }
}
