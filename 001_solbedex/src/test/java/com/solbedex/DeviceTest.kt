/*
 * Robolectric tests that drive the tracker from the device side. One hands a built iBeacon
 * advertisement to the beacon scanner's callback; the other broadcasts activity transitions the
 * way the recognition service sends them. Each test starts tracking through a Host, feeds a
 * location and waits for the broadcasts its assertions read.
 */
package com.solbedex

import android.app.job.JobScheduler
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.solbedex.managers.SolbedexBeaconManager
import com.solbedex.services.SolbedexService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.ReflectionHelpers.callStaticMethod
import java.nio.ByteBuffer
import java.util.UUID

/** What the device's Bluetooth and activity recognition report, reaching the tracker. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    private var host = Host()
    private var worker: SolbedexService? = null

    @After
    fun tearDown() {
        // A test that started a worker stops it; otherwise only the host is closed.
        worker?.let { host.stop(it) } ?: host.close()
    }

    /** An iBeacon advertisement as the Bluetooth stack hands it to a scan callback. */
    private fun iBeacon(uuid: String, major: Int, minor: Int, rssi: Int): ScanResult {
        val id = UUID.fromString(uuid)
        // The frame is 27 bytes: length 0x1A for the 26 bytes that follow, type 0xFF, company id
        // 0x004C low byte first, then the 23 bytes the scanner checks, ending with tx power -59.
        val frame = ByteBuffer.allocate(27).put(byteArrayOf(0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15))
            .putLong(id.mostSignificantBits).putLong(id.leastSignificantBits)
            .putShort(major.toShort()).putShort(minor.toShort()).put((-59).toByte()).array()
        // parseFromBytes is not public API, so it is called by reflection.
        val record = callStaticMethod<ScanRecord>(ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, frame))
        val adapter = host.context.getSystemService(BluetoothManager::class.java)!!.adapter
        return ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0)
    }

    @Test
    fun nearABeaconFenceTheScannerReportsBeaconsAndOnlyANearEnoughOneEntersIt() {
        val lobby = "f7826da6-4fa2-4e98-8024-bc5b71e0893e"
        worker = host.startTracking { uuid = lobby }
        host.runGpsJob()
        host.feed(60.17, 24.93)
        // Waits for the location round to start a service, which must be the beacon scanner.
        host.waitUntil("the beacon scanner") { shadowOf(host.context).peekNextStartedService() != null }
        val started = shadowOf(host.context).nextStartedService
        assertEquals(SolbedexBeaconManager::class.java.name, started.component!!.className)
        val adapter = host.context.getSystemService(BluetoothManager::class.java)!!.adapter
        // The adapter is enabled before the service starts, because onStartCommand only takes a
        // scanner from an enabled adapter.
        shadowOf(adapter).setEnabled(true)
        Robolectric.buildService(SolbedexBeaconManager::class.java, started).create().startCommand(0, 1)
        val callbacks = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        // Exactly one callback means exactly one scan was started.
        assertEquals(1, callbacks.size)

        // About 23 m away is far, short of the fence's near.
        callbacks.forEach { it.onScanResult(1, iBeacon(lobby, 1, 2, rssi = -90)) }
        // Lets queued work run, so the absence check below sees its result.
        host.idle()
        assertFalse(host.received.any { it.startsWith("SolbedexEventEnter") })
        callbacks.forEach { it.onScanResult(1, iBeacon(lobby, 1, 2, rssi = -62)) }
        // At -62 the estimate is about 1.4 m, which is near, so the enter event names the fence
        // with that proximity.
        host.await("SolbedexEventEnter Lobby(near)")
    }

    private fun transition(activity: Int) {
        // An ENTER transition for the given activity, wrapped the way ActivityTransitionResult
        // reads it from an intent.
        val intent = Intent("com.solbedexTRANSITIONS_RECEIVER_ACTION")
        intent.putExtra(ActivityTransitionResult.EXTRA_KEY, ActivityTransitionResult(listOf(
            ActivityTransitionEvent(activity, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0))))
        host.context.sendBroadcast(intent)
        // Runs the main looper, so the receiver handles the broadcast before the test goes on.
        host.idle()
    }

    @Test
    fun insideAnEnteredFenceMovingAsksForAGpsRoundAndStillLetsItRest() {
        host.close()
        // The fence point, longitude first in WKT, is the same place the test feeds with latitude
        // first, so the first round enters the fence.
        host = hostWithFences("""{"id": 1, "name": "Desk", "type": "point", "location": "POINT (24.94 60.17)", "radius": 50,
            "events": [{"id": 11, "type": "entry"}, {"id": 12, "type": "exit"}]}""")
        worker = host.startTracking()
        host.runGpsJob()
        host.feed(60.17, 24.94)
        host.await("SolbedexEventEnter Desk")
        // Still inside: the exit waits for the device to move.
        host.runGpsJob()
        host.feed(60.17, 24.94)
        // Two SOLBEDEX_NEW_DISTANCE broadcasts mean both rounds have finished.
        host.waitUntil("the second round") { host.received.count { it.startsWith("SOLBEDEX_NEW_DISTANCE") } == 2 }
        val scheduler = host.context.getSystemService(JobScheduler::class.java)!!
        transition(DetectedActivity.STILL)
        // A pause before checking that nothing was scheduled, since waiting until a condition
        // holds cannot show that something never happened.
        Thread.sleep(1500)
        host.idle()
        // After STILL, no job is pending.
        assertTrue(scheduler.allPendingJobs.isEmpty())
        transition(DetectedActivity.WALKING)
        // WALKING brings a GPS round back as a pending job.
        host.waitUntil("a GPS round", 5) { scheduler.allPendingJobs.isNotEmpty() }
    }
}
