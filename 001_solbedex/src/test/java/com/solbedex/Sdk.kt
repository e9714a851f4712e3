/*
 * Extension helpers that take a Host through the SDK's lifecycle: startSdk sets up WorkManager and
 * builds SolbeDex, and startTracking adds the first location round until fences arrive. stop ends
 * the worker and closes the Host, and hostWithFences builds a Host on fences given inline.
 */
package com.solbedex

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.solbedex.managers.SolbedexPreferences
import com.solbedex.services.SolbedexService
import java.nio.file.Files

/**
 * Initializes WorkManager as an app's manifest would, lets [configure] set the app's settings and
 * starts the SDK the way an app does; returns the worker that WorkManager created.
 */
fun Host.startSdk(appKey: String = "app-key", configure: SolbedexPreferences.() -> Unit = {}): SolbedexService {
    // Set by the factory when WorkManager creates the worker; if it never does, the !! below
    // throws.
    var worker: SolbedexService? = null
    // SynchronousExecutor runs WorkManager's own work on the calling thread; initializing here,
    // before build, gives the SDK a WorkManager to enqueue into.
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder()
        .setExecutor(SynchronousExecutor())
        .setWorkerFactory(object : WorkerFactory() {
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) =
                SolbedexService(appContext, workerParameters).also { worker = it }
        }).build())
    // Runs before build, so the SDK reads these settings when it starts.
    SolbedexPreferences.getInstance(context).configure()
    SolbeDex.Builder(context, appKey, callback).build()
    await("onStarted")
    return worker!!
}

/** Starts the SDK and plays the first location round: the device is installed and fences fetched. */
fun Host.startTracking(latitude: Double = 60.17, longitude: Double = 24.934, configure: SolbedexPreferences.() -> Unit = {}): SolbedexService {
    val worker = startSdk(configure = configure)
    // runGpsJob waits for the job the newly started SDK schedules; the four default locations then
    // complete that round.
    runGpsJob()
    feed(latitude, longitude)
    await("SOLBEDEX_NEW_FENCE_LIST")
    return worker
}

/** Stops the worker as WorkManager does and waits for its run to end. */
fun Host.stop(worker: SolbedexService) {
    // Called directly, the way WorkManager would on cancel.
    worker.onStopped()
    await("onStopped")
    close()
}

/** Writes a fence file holding the given fences (JSON objects) and starts a host on it. */
fun hostWithFences(vararg fences: String): Host {
    val file = Files.createTempFile("fences", ".json")
    // Two arguments give {"fences": [a,b]}. The file has no fixes key, so fixes() on such a Host
    // needs -Dfixes.
    Files.writeString(file, fences.joinToString(",", "{\"fences\": [", "]}"))
    return Host(file)
}
