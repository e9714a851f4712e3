/*
 * Drives SolbedexGPSManager directly, without the worker. Each round is started by an explicit
 * broadcast to it, locations are fed one at a time, and the results are read from
 * SolbedexDataManager's init, previous and current locations.
 */
package com.solbedex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexGPSManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SolbedexGPSManagerTest {

    private val host = Host()

    @After
    fun tearDown() = host.close()

    /**
     * Counted by the ordered broadcast's result receiver, which runs only after SolbedexGPSManager
     * has finished with the broadcast.
     */
    private var roundsFinished = 0

    /** Starts a round; ordered, so that the broadcast's end is reported. */
    private fun startRound() {
        // The explicit intent names the receiver class, so it needs no action or filter.
        host.context.sendOrderedBroadcast(Intent(host.context, SolbedexGPSManager::class.java), null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { roundsFinished++ }
        }, null, 0, null, null)
        host.idle()
    }

    @Test
    fun aRoundKeepsTheMostAccurateOfFourFixesAsTheInitLocation() {
        startRound()
        // Lower accuracy values are better, so of 40, 8, 25 and then 15 the round should keep 8.
        for (accuracy in listOf(40f, 8f, 25f)) host.feed(60.17, 24.934, accuracy, count = 1)
        // The broadcast stays open until the round has kept its fix.
        assertEquals(0, roundsFinished)
        host.feed(60.17, 24.934, 15f, count = 1)
        assertEquals(1, roundsFinished)
        assertEquals(8f, SolbedexDataManager.getInstance().initLocation.accuracy)
        // The first round only sets the init location.
        assertEquals(null, SolbedexDataManager.getInstance().currentLocation)
    }

    @Test
    fun aRoundEndsAt10SecondsWithFewerFixesAndMeasuresTheSpeedSinceTheLastOne() {
        startRound()
        // First round: four locations end it, keeping the one with accuracy 10.
        for (accuracy in listOf(30f, 30f, 30f, 10f)) host.feed(60.17, 24.934, accuracy, count = 1)
        startRound()
        // 50 m north, 2.5 s after the kept fix.
        host.feed(60.17045, 24.934, count = 1, stepMillis = 2500)
        // Moves the looper's clock forward so the round's 10 s limit passes with only one
        // location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val init: Location = SolbedexDataManager.getInstance().initLocation
        val current: Location = SolbedexDataManager.getInstance().currentLocation
        assertEquals(init, SolbedexDataManager.getInstance().previousLocation)
        assertEquals(init.distanceTo(current) / 2.5f, current.speed, 0.01f)
        // About 50 m in 2.5 s is 20 m/s; the speed uses the locations' own times, which stepMillis
        // set 2500 ms apart.
        assertEquals(20f, current.speed, 0.5f)
    }
}
