/*
 * A runnable example that prints, line by line, what an app using SolbeDex receives while the
 * device moves through a list of locations. Settings come from system properties with defaults,
 * and the locations come from -Dfixes or the fence file. Each location gets its own GPS round.
 */
package com.solbedex

import android.app.job.JobScheduler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.OutputStream
import java.io.PrintStream

/**
 * The example: an app starts SolbeDex with its key and callback, under Robolectric as Android and
 * with the stand-in server on a fence file; the example then acts as the device, running each GPS
 * job the SDK schedules and feeding it the next fix, and prints what the app receives. See README.
 */
@RunWith(RobolectricTestRunner::class)
class SolbedexExample {

    @Test
    fun run() {
        // Only what the app receives is printed: Robolectric's and OkHttp's own logs go nowhere.
        System.setErr(PrintStream(OutputStream.nullOutputStream()))
        val host = Host(Host.exampleFences(), echo = true)
        // The configure block runs on the preferences before the SDK starts.
        val worker = host.startSdk(System.getProperty("appKey", "example-app-key")) {
            uuid = System.getProperty("uuid", "f7826da6-4fa2-4e98-8024-bc5b71e0893e")
            // The example app keeps no quiet hours, so messages show at any time of day.
            setSilenceWindow(0, 0)
        }
        val scheduler = host.context.getSystemService(JobScheduler::class.java)!!
        for ((index, fix) in host.fixes().withIndex()) {
            // The device gives the SDK up to 15 s to schedule its next round, then runs it anyway.
            host.poll(15) { scheduler.allPendingJobs.isNotEmpty() }
            println("-- fix ${fix[0]}, ${fix[1]} (${fix[2]} m)")
            // The call is early because the poll above already waited; any pending job is
            // cancelled and the round runs now.
            host.runGpsJob(early = true)
            host.feed(fix[0], fix[1], fix[2].toFloat())
            // Only the first round has to wait for the fence list, so that later locations are
            // checked against it.
            if (index == 0) host.await("SOLBEDEX_NEW_FENCE_LIST")
            host.idle()
        }
        // Ends the worker, waits for onStopped and closes the Host.
        host.stop(worker)
    }
}
