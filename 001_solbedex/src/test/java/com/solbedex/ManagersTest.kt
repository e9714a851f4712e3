/*
 * Checks three SDK managers in isolation: ErrorReporter posts only while a network is present,
 * SolbedexPreferences reloads its settings after the singleton is dropped, and SolbedexFence steps
 * through dwell and cooldown one update at a time. Each test gets a fresh Host, whose init clears
 * the singletons, and tearDown closes it.
 */
package com.solbedex

import android.net.ConnectivityManager
import com.solbedex.classes.FenceEvent
import com.solbedex.classes.SolbedexFence
import com.solbedex.managers.ErrorReporter
import com.solbedex.managers.SolbedexPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setStaticField

@RunWith(RobolectricTestRunner::class)
class ManagersTest {

    private val host = Host()

    @After
    fun tearDown() = host.close()

    @Test
    fun errorReportsArePostedWithTheInstallIdOnlyWhenOnline() {
        // The worker's retrofit is reused so the reports go to the Host's server.
        val worker = host.startSdk()
        host.waitUntil("the install") { SolbedexPreferences.getInstance(host.context).installId == 1L }
        val connectivity = shadowOf(host.context.getSystemService(ConnectivityManager::class.java))
        // Kept so the network can be restored after the offline report.
        val network = host.context.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // Sent while offline: it must never reach the server, since single() below needs exactly
        // one report.
        ErrorReporter.reportError(host.context, worker.retrofit, IllegalStateException("while offline"), hashMapOf())
        connectivity.setActiveNetworkInfo(network)
        ErrorReporter.reportError(host.context, worker.retrofit, IllegalStateException("fence failed"), hashMapOf("fence" to "7"))
        host.waitUntil("the report") { host.server.errorReports().isNotEmpty() }
        val report = host.server.errorReports().single()
        // The JSON must carry the install id the server assigned, the exception message and the
        // map entry's value.
        assertTrue(report, report.contains("\"installId\":1") && report.contains("fence failed") && report.contains("\"value\":\"7\""))
        // Stops the worker and closes the Host; tearDown's close then does nothing.
        host.stop(worker)
    }

    @Test
    fun settingsOutliveTheProcessAndOutOfRangeSilenceHoursFallBack() {
        with(SolbedexPreferences.getInstance(host.context)) {
            appKey = "key"
            uuid = "uuid"
            isDevMode = true
            // Tags with empty values, first and last, keep their places.
            tags = mapOf("city" to "", "tier" to "gold", "zone" to "")
            setSilenceWindow(22, 24)
            installId = 7
            instanceId = "instance"
            gpsPriority = 2
        }
        // Dropping the singleton makes the next getInstance load from storage, as a new process
        // would.
        setStaticField(SolbedexPreferences::class.java, "instance", null)
        with(SolbedexPreferences.getInstance(host.context)) {
            // Stop hour 24 is out of range, and the test expects it to read back as 5; every other
            // value must come back as written.
            assertEquals(listOf("key", "uuid", true, mapOf("city" to "", "tier" to "gold", "zone" to ""), 22, 5, 7L, "instance", 2),
                listOf(appKey, uuid, isDevMode, tags, silenceStart, silenceStop, installId, instanceId, gpsPriority))
        }
    }

    @Test
    fun aFenceDwellsOnceItsWindowPassesInsideAndAnEventReturnsAfterItsCooldown() {
        val entry = FenceEvent(1, "entry", 0, 2, -1, true, false)
        val dwell = FenceEvent(2, "dwell", 3, 600, -1, true, false)
        val fence = SolbedexFence(1, "Office", "point", null, 100, emptyMap(), listOf(entry, dwell), true, 0)
        // Two updates are not enough for the dwell event whose third argument is 3; the third
        // update turns it on.
        repeat(2) { fence.update() }
        assertFalse(fence.isDwellActive)
        fence.update()
        assertTrue(fence.isDwellActive)
        fence.markDwelled()
        assertFalse(fence.isDwellActive)

        entry.isActive = false
        dwell.isActive = false
        // With both events inactive, the fence counts as handled.
        assertTrue(fence.isHandled)
        fence.update()
        assertFalse(entry.isActive)
        fence.update()
        // The entry event, whose fourth argument is 2, stays off after one update and is back
        // after the second; the dwell event, with 600, stays off.
        assertTrue(entry.isActive)
        assertFalse(dwell.isActive)
        // Leaving ends the stay: the next entry counts its dwell time from zero.
        fence.isEntered = false
        assertEquals(0, fence.dwellTime)
    }
}
