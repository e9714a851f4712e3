/*
 * Simulates the Android side around the SDK for the tests and the runnable examples. It starts
 * StubServer on a fence file and points the SDK at it through the solbedex.baseUrl property. It
 * then resets the SDK's singletons, grants the location and activity permissions, and turns every
 * callback and broadcast into one line of received. Tests step the device by hand: runGpsJob or
 * fireGpsAlarm begins a location round, feed delivers locations through the shadow
 * LocationManager, and await or waitUntil pump the main looper until the expected line appears.
 * close must run to unregister the receiver and stop the server; Sdk.kt's stop calls it too.
 */
package com.solbedex

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.solbedex.callbacks.SolbedexServiceCallback
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.classes.SolbedexActionData
import com.solbedex.classes.SolbedexError
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.managers.ActivityTransitionManager
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexPreferences
import com.solbedex.managers.job.GpsManagerSchedulerService
import com.solbedex.stubserver.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setStaticField
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the part of Android, the device and the app around the SDK, for the tests and the
 * examples: starts the stand-in server on a fence file, grants permissions, records the SDK's
 * callbacks and broadcasts, runs the scheduled GPS job or alarm and feeds location fixes.
 */
class Host @JvmOverloads constructor(private val fenceFile: Path = SAMPLE, private val echo: Boolean = false) {

    /**
     * Robolectric's Application for the current test; every system service and SDK singleton below
     * is looked up from it.
     */
    val context: Application = RuntimeEnvironment.getApplication()
    /**
     * The server starts as soon as a Host is built, so its url exists before init hands it to the
     * SDK.
     */
    val server: StubServer = StubServer.start(fenceFile)
    /** What the app received, one line each, e.g. "SolbedexEventEnter Office" */
    val received = CopyOnWriteArrayList<String>()
    /**
     * Time stamp given to fed locations; only feed advances it, so location times keep rising
     * across all feed calls on one Host, which the speed checks rely on.
     */
    private var clock = 1_700_000_000_000L

    /**
     * Handed to the SDK by startSdk, or stored in preferences by the Service tests; each method
     * only logs, so lines such as "onStarted", "onStopped" or "onError GPS_ERROR" can be awaited.
     */
    val callback = object : SolbedexServiceCallback {
        override fun onStarted() = log("onStarted")
        override fun onStopped() = log("onStopped")
        override fun onError(error: SolbedexError) = log("onError ${error.type}")
    }

    /**
     * Formats each broadcast as its action plus the extras that action carries; for example, a
     * fence list becomes "SOLBEDEX_NEW_FENCE_LIST Office, Bridge" because joinToString puts the
     * one-space prefix before the first name.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every action this receiver gets matched the filter, so it is never null here.
            val action = intent.action!!
            // The enter, exit, dwell and cross events fall to the else branch: they add the
            // SolbedexLocationName extra after a space, or nothing when it is absent. A missing
            // interval shows as -1 and a missing data extra as " null".
            log(action + when (action) {
                "SOLBEDEX_NEW_FENCE_LIST" ->
                    intent.getParcelableArrayListExtra("fences", SolbedexFenceView::class.java)!!.joinToString(", ", " ") { it.name }
                "SOLBEDEX_NEW_DISTANCE" -> " ${intent.getStringExtra("distance")} m, inside ${intent.getBooleanExtra("inside", false)}"
                "SOLBEDEX_NEW_INTERVAL" -> " ${intent.getIntExtra("interval", -1)} s"
                "SolbedexActionBasic" -> (intent.getSerializableExtra("SolbedexActionBasicContent") as SolbedexActionBasic).let { " ${it.title}: ${it.body}" }
                "SolbedexActionData" -> " " + intent.getSerializableExtra("SolbedexActionDataContent")?.let { (it as SolbedexActionData).data }
                else -> intent.getStringExtra("SolbedexLocationName")?.let { " $it" } ?: ""
            })
        }
    }

    init {
        // A JVM-wide property, set again by every Host before any SDK code runs in it, so requests
        // reach this Host's server rather than the one an earlier test started.
        System.setProperty("solbedex.baseUrl", server.url())
        // A new process: the SDK's singletons start empty.
        for (singleton in listOf(SolbedexPreferences::class.java, SolbedexDataManager::class.java, ActivityTransitionManager::class.java))
            // Static fields outlive a test in the same JVM; clearing them makes getInstance build
            // fresh objects that see only this test's settings.
            setStaticField(singleton, "instance", null)
        // SolbeDex's created flag is reset the same way.
        setStaticField(SolbeDex::class.java, "created", false)
        // Granted up front so the SDK sees both permissions as held.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        val filter = IntentFilter()
        listOf("SOLBEDEX_NEW_FENCE_LIST", "SOLBEDEX_NEW_DISTANCE", "SOLBEDEX_NEW_INTERVAL", "SolbedexEventEnter", "SolbedexEventExit",
            "SolbedexEventDwell", "SolbedexEventCross", "SolbedexActionBasic", "SolbedexActionData").forEach(filter::addAction)
        // Registered on the application context, so it hears the SDK's broadcasts from here until
        // close unregisters it.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Every line the tests assert on passes through here; echo only adds printing for the
     * examples.
     */
    fun log(line: String) {
        received.add(line)
        if (echo) println(line)
    }

    /**
     * Runs whatever is due on the main looper at the current shadow time; delayed messages still
     * wait for idleFor.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds or [seconds] pass; returns whether it held. */
    fun poll(seconds: Int, condition: () -> Boolean): Boolean {
        // 50 checks per second with about 20 ms of sleep each, so 15 s gives 750 checks and more
        // real time once idling is counted. A seconds value of 0 returns false without checking
        // once.
        repeat(seconds * 50) {
            // Idling first lets work the SDK posted run before the condition is read.
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    @JvmOverloads
    fun waitUntil(what: String, seconds: Int = 15, condition: () -> Boolean) {
        // The message carries everything received so far, which shows what came instead.
        if (!poll(seconds, condition)) throw AssertionError("Timed out waiting for $what; received $received")
    }

    /** Sets a do not disturb window that holds the current hour ([now]), or one that doesn't. */
    fun quietHours(now: Boolean) {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val preferences = SolbedexPreferences.getInstance(context)
        // At hour 14 the window is 13 to 15, and at hour 0 it is 23 to 1, across midnight. Without
        // now it is 15 to 16, or 0 to 1 at hour 23.
        if (now) preferences.setSilenceWindow((hour + 23) % 24, (hour + 1) % 24)
        else preferences.setSilenceWindow((hour + 1) % 24, (hour + 2) % 24)
    }

    /** Waits until a line starting with [prefix] has been received, and returns it. */
    @JvmOverloads
    fun await(prefix: String, seconds: Int = 15): String {
        waitUntil(prefix, seconds) { received.any { it.startsWith(prefix) } }
        // Returns the earliest match, so a second await on the same prefix returns the same line
        // again; tests that expect a later one count lines or take the last instead.
        return received.first { it.startsWith(prefix) }
    }

    /**
     * Runs the GPS job the SDK scheduled, as JobScheduler would; [early] runs it without waiting for
     * the SDK's delay, as a round that something else started.
     */
    fun runGpsJob(early: Boolean = false) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // Waits up to 30 s for the SDK to schedule its job; early skips this wait when the caller
        // has already waited or does not need a pending job.
        if (!early) waitUntil("a scheduled GPS job", 30) { scheduler.allPendingJobs.isNotEmpty() }
        // Cancelling the pending job keeps the next runGpsJob from seeing it, so that call only
        // stops waiting once the SDK schedules again.
        scheduler.cancelAll()
        // A new GpsManagerSchedulerService is created for each run and started with null job
        // parameters; idle then runs what it posted.
        Robolectric.buildService(GpsManagerSchedulerService::class.java).create().get().onStartJob(null)
        idle()
    }

    /** Fires the GPS alarm the Service set, as AlarmManager would. */
    fun fireGpsAlarm() {
        // The shadow AlarmManager only records alarms; nothing fires unless fireAlarm is called.
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        waitUntil("a GPS alarm") { alarms.peekNextScheduledAlarm() != null }
        // Fires the earliest scheduled alarm, then idles so the work it triggers runs.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        idle()
    }

    /** Feeds [count] fixes one second apart through LocationManager's GPS provider. */
    @JvmOverloads
    fun feed(latitude: Double, longitude: Double, accuracy: Float = 10f, count: Int = 4, stepMillis: Long = 1000) {
        val locationManager = context.getSystemService(LocationManager::class.java)
        repeat(count) {
            // The clock moves before each location, so the first one lands stepMillis after the
            // previous call's last; the defaults give four locations 1000 ms apart.
            clock += stepMillis
            // simulateLocation delivers to whatever GPS listeners the SDK registered with the
            // shadow LocationManager.
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
                it.latitude = latitude
                it.longitude = longitude
                it.accuracy = accuracy
                it.time = clock
            })
            // Idling after each location lets the SDK handle it before the next one arrives.
            idle()
        }
    }

    /**
     * Makes close idempotent. Sdk.kt's stop closes the Host and tearDown closes it again, and the
     * second call returns before unregistering the receiver a second time.
     */
    private var closed = false

    fun close() {
        if (closed) return
        closed = true
        context.unregisterReceiver(receiver)
        server.stop()
    }

    /** The fixes an example feeds: -Dfixes="latitude,longitude,accuracy;..." or the fence file's "fixes". */
    fun fixes(): List<DoubleArray> = System.getProperty("fixes")?.split(";")?.map { fix -> fix.split(",").map { it.trim().toDouble() }.toDoubleArray() }
        ?: JsonParser.parseString(Files.readString(fenceFile)).asJsonObject["fixes"].asJsonArray.map { fix ->
            fix.asJsonObject.let { doubleArrayOf(it["latitude"].asDouble, it["longitude"].asDouble, it["accuracy"].asDouble) }
        }

    companion object {
        /**
         * Copied from the classpath into a temporary file because StubServer.start and fixes read
         * a Path. The copy is made once, when the companion is first used, and every Host built
         * without a file shares it.
         */
        val SAMPLE: Path = Files.createTempFile("sample-fences", ".json").also {
            Files.copy(Host::class.java.getResourceAsStream("/sample-fences.json")!!, it, StandardCopyOption.REPLACE_EXISTING)
        }

        /** An example's fence file: -Dfences=<path>, else the sample beside the tests. */
        @JvmStatic
        fun exampleFences(): Path = System.getProperty("fences")?.let { Paths.get(it).toAbsolutePath() } ?: SAMPLE
    }
}
