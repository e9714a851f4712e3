/*
 * Runs SolbedexService as WorkManager's worker against the Host's server and the sample fences.
 * Each test starts the SDK through startSdk or startTracking, then steps rounds with runGpsJob and
 * feed. It checks the server's request log, the lines the app received and, through reflection,
 * private worker fields. tearDown stops the worker a test kept in worker, which also closes the
 * Host, or else just closes the Host.
 */
package com.solbedex

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.solbedex.managers.SolbedexPreferences
import com.solbedex.services.SolbedexService
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers.getField
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.concurrent.timerTask

@RunWith(RobolectricTestRunner::class)
class SolbedexServiceTest {

    /**
     * A var, so a test can swap in a Host on its own fences.
     */
    private var host = Host()
    private var worker: SolbedexService? = null

    @After
    fun tearDown() {
        // stop also closes the Host, so only one of the two runs.
        worker?.let { host.stop(it) } ?: host.close()
    }

    private fun prefs() = SolbedexPreferences.getInstance(host.context)

    /**
     * requests() is read fresh on each call, so this counts the observations posted so far.
     */
    private fun observations() = host.server.requests().count { it == "POST /observation" }

    @Test
    fun startInstallsTheDeviceAndFetchesTheAppsFencesAroundTheFirstFix() {
        val logged = CopyOnWriteArrayList<String>()
        // The java.util.logging logger OkHttp writes to; a handler on it catches any request or
        // answer logged during startTracking.
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLog.addHandler(handler)
        worker = host.startTracking { uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e" }
        // Removed right after startTracking, so later logging is not counted.
        okHttpLog.removeHandler(handler)
        // Outside dev mode no request or answer is logged: they hold the device's ids and place.
        assertTrue("OkHttp logged ${logged.size} lines", logged.isEmpty())
        // The first install on a fresh server gets id 1.
        assertEquals(1L, prefs().installId)
        // Kiosk has no events, the other app's beacon another UUID, Airport is beyond 10 km.
        assertEquals("SOLBEDEX_NEW_FENCE_LIST Office, Bridge, Park, Lobby", host.await("SOLBEDEX_NEW_FENCE_LIST"))
        // Exactly these two requests, in this order: no observation is sent for the first round.
        assertEquals(listOf("POST /install", "GET /install/location"), host.server.requests())
    }

    @Test
    fun anEmptyAppKeyInstallsNothing() {
        worker = host.startSdk(appKey = "")
        // Gives any background work time to send something; nothing may arrive.
        Thread.sleep(500)
        assertEquals(emptyList<String>(), host.server.requests())
        // -1 is the value while no install has happened.
        assertEquals(-1L, prefs().installId)
    }

    @Test
    fun fenceEventsAreBroadcastAndActionsOnlyOutsideTheSilenceWindow() {
        // quietHours reads the preferences singleton itself, the same object the configure block
        // runs on.
        worker = host.startTracking { host.quietHours(now = false); isDevMode = true }
        // A second round after the one startTracking played.
        host.runGpsJob()
        // A slow network: the server holds its answers while the main thread goes on.
        synchronized(host.server) {
            // At longitude 24.94 the SDK must report being inside, 100 m from the edge. Awaiting
            // this inside the lock shows the report comes before any server answer.
            host.feed(60.17, 24.94)
            assertEquals("SOLBEDEX_NEW_DISTANCE 100 m, inside true", host.await("SOLBEDEX_NEW_DISTANCE"))
        }
        // 100 m from the edge at 14 m/s is under 5 s.
        assertEquals("SOLBEDEX_NEW_INTERVAL 5 s", host.await("SOLBEDEX_NEW_INTERVAL"))
        // The enter event and its two actions are allowed because the window set earlier excludes
        // the current hour.
        host.await("SolbedexEventEnter Office")
        assertEquals("SolbedexActionBasic Welcome: You reached the office", host.await("SolbedexActionBasic"))
        assertEquals("SolbedexActionData {desk=42}", host.await("SolbedexActionData"))

        // Across the bridge: the SDK sends the position before the crossing, then the new one.
        host.quietHours(now = true)
        val sent = observations()
        host.runGpsJob()
        host.feed(60.17, 24.955)
        host.await("SolbedexEventCross Bridge")
        host.await("SolbedexEventExit Office")
        assertEquals(sent + 2, observations())
        // The quiet hours set above hold the current hour, so no goodbye action may appear.
        assertFalse(host.received.any { it.startsWith("SolbedexActionBasic Goodbye") })
    }

    @Test
    fun badFixesAreSkippedWithADelayGrowingOneStepEach() {
        worker = host.startTracking()
        host.runGpsJob()
        host.feed(60.17, 24.94, accuracy = 250f)
        // Accuracy 250 counts as bad, and the delay before the next try starts at 10 s.
        assertEquals(10, getField<Int>(worker, "accuracyBadInterval"))
        host.runGpsJob()
        host.feed(60.17, 24.94, accuracy = 200f)
        // Accuracy 200 is bad too, and the delay grows by 10 to 20.
        assertEquals(20, getField<Int>(worker, "accuracyBadInterval"))
        // Skipped locations are not measured, so no distance goes out.
        assertFalse(host.received.any { it.startsWith("SOLBEDEX_NEW_DISTANCE") })
    }

    @Test
    fun theNextRoundComesWithin600SecondsFromDistanceAndSpeed() {
        // The default Host is closed before a new one replaces it, so its receiver and server
        // don't stay behind.
        host.close()
        // The location is WKT with longitude first: 24.94 east and 60.25 north, north of the
        // starting position.
        host = hostWithFences("""{"id": 1, "name": "Far", "type": "point", "location": "POINT (24.94 60.25)", "events": [{"id": 11, "type": "entry"}]}""")
        worker = host.startTracking { isDevMode = true }
        // Called early, so the SDK's own delay is not waited out.
        host.runGpsJob(early = true)
        host.feed(60.17, 24.934)
        // About 8.9 km at the starting 14 m/s average gives 318 s; the average halves to 7 m/s next.
        assertEquals("SOLBEDEX_NEW_INTERVAL 318 s", host.await("SOLBEDEX_NEW_INTERVAL"))
        host.runGpsJob(early = true)
        host.feed(60.17, 24.934)
        // await would return the first interval line again, so the test counts lines until a
        // second one appears.
        host.waitUntil("a second interval") { host.received.count { it.startsWith("SOLBEDEX_NEW_INTERVAL") } == 2 }
        // The second round expects 600 s, the upper bound in the test's name.
        assertEquals("SOLBEDEX_NEW_INTERVAL 600 s", host.received.last { it.startsWith("SOLBEDEX_NEW_INTERVAL") })
    }

    @Test
    fun anInstanceIdBroadcastSendsTheStoredIdToTheInstall() {
        worker = host.startSdk()
        host.waitUntil("the install") { prefs().installId == 1L }
        prefs().instanceId = "instance-2"
        // The broadcast carries no extra, so the id the server receives for install 1 can only
        // come from the one stored in preferences.
        host.context.sendBroadcast(Intent("SOLBEDEX_NEW_INSTANCE_ID"))
        host.waitUntil("the instance id") { host.server.instanceId(1) == "instance-2" }
    }

    @Test
    fun anUpdateFencesBroadcastFetchesThemAroundTheNextFix() {
        worker = host.startTracking()
        // The broadcast alone sends nothing; the fetch waits for the next round's location.
        host.context.sendBroadcast(Intent("SOLBEDEX_UPDATE_FENCES"))
        host.runGpsJob()
        host.feed(60.17, 24.965)
        // Counted, because await would return the first list again.
        host.waitUntil("a second fence list") { host.received.count { it.startsWith("SOLBEDEX_NEW_FENCE_LIST") } == 2 }
        assertEquals(2, host.server.requests().count { it == "GET /install/location" })
    }

    @Test
    fun stoppingTheWorkerSchedulesItsNextRunAndTellsTheApp() {
        // A local, so the worker field stays null and tearDown only closes the already closed
        // Host.
        val worker = host.startSdk()
        val firstTimer = worker.dwellTimer!!
        worker.init()
        // A second init cancels the first init's timer, and stopping cancels the second one.
        assertThrows(IllegalStateException::class.java) { firstTimer.schedule(timerTask {}, 0) }
        host.stop(worker)
        assertThrows(IllegalStateException::class.java) { worker.dwellTimer!!.schedule(timerTask {}, 0) }
        // The unique work the SDK enqueues; after stop it holds one request waiting to run.
        val next = WorkManager.getInstance(host.context).getWorkInfosForUniqueWork("solbedex_worker").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), next.map { it.state })
        // WorkManager tags each request with its worker's class name.
        assertTrue(next[0].tags.contains(SolbedexService::class.java.name))
    }

    @Test
    fun failedRequestsRetryAfter30Then180Then1800Seconds() {
        worker = host.startSdk()
        host.waitUntil("the install") { prefs().installId == 1L }
        // Each call counts one more attempt: 30, 180, then 1800 from the third attempt on.
        val waits = List(4) { worker!!.getAttemptRetryInverval() }
        assertEquals(listOf(30, 180, 1800, 1800), waits)
        // clearAttempts goes back to the first wait.
        worker!!.clearAttempts()
        assertEquals(30, worker!!.getAttemptRetryInverval())
    }
}
