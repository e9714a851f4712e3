/*
 * Runs a background geofencing loop from a WorkManager worker. doWork hands control to
 * startService on GlobalScope, and init and onStart set up scheduling, register the device with
 * the server for an install ID and ask for the first GPS update. Location and beacon broadcasts
 * reach ActionReceiver. A new init location makes it fetch fences around that point. A current fix
 * with usable accuracy makes it run handleFences under a mutex. handleFences measures each point,
 * polygon, line or beacon fence against the fix, decides whether an entry, dwell, exit or crossing
 * happened, and sends an observation. It then schedules the next GPS update from the interval that
 * calculateIntervalAndAccuracy derives. Server replies confirm events, which change fence state in
 * the SolbedexDataManager singleton and are broadcast to the host app, while this worker's fields
 * carry interval, backoff and activity state between passes.
 */
package com.solbedex.services

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.solbedex.SolbeDex
import com.solbedex.api.SolbedexApi
import com.solbedex.api.InstallIdResponse
import com.solbedex.api.InstallRequest
import com.solbedex.api.InstanceIdUpdateRequest
import com.solbedex.api.ObservationBeacon
import com.solbedex.api.ObservationLocation
import com.solbedex.api.ObservationRequest
import com.solbedex.classes.Beacon
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.classes.SolbedexActionData
import com.solbedex.classes.SolbedexBeaconFence
import com.solbedex.classes.SolbedexError
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexGeometryItem
import com.solbedex.classes.GeometryUtils
import com.solbedex.managers.ActivityTransitionManager
import com.solbedex.managers.ActivityTransitionManager.ActivityState
import com.solbedex.managers.ActivityTransitionManager.ActivityStateListener
import com.solbedex.managers.ErrorReporter
import com.solbedex.managers.SolbedexBeaconManager
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexGPSManager
import com.solbedex.managers.SolbedexPreferences
import com.solbedex.utils.UtilFunctions
import com.vividsolutions.jts.geom.CoordinateArrays
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Acts as both the WorkManager worker and the listener for activity transitions. Transition events
 * only have an effect after checkRecognitionStatus has found the ACTIVITY_RECOGNITION permission
 * granted.
 */
class SolbedexService(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams), ActivityStateListener {
    // The server address; the solbedex.baseUrl system property points it elsewhere.
    internal val baseUrl: String = System.getProperty("solbedex.baseUrl", "https://api.vendor.example")
    internal val tag = SolbedexService::class.java.simpleName
    /**
     * Starts as MOVING, so isActivityMoving reports true until an idle transition arrives or
     * handleFences calls setIdleState.
     */
    private var activityState = ActivityState.STATE_MOVING
    /**
     * Consulted by onActivityStateChanged and handleFences to decide whether an activity-driven
     * GPS update may be scheduled now.
     */
    private var movementTracker = RecognitionEventUpdater()

    /**
     * Radius sent with every fence request, both from ActionReceiver and from the offline retry in
     * getFences.
     */
    internal val searchRadius = 10_000
    /**
     * Compared in metres with Location.distanceTo. A fix more than 2500 m from the init location
     * clears that location so the fences are fetched again.
     */
    private val moveThreshold = 2500
    /**
     * Backoff steps in seconds, read through getAttemptRetryInverval. handleFences also uses the
     * last one, 1800 s, as the idle backoff when there is nothing to handle.
     */
    private val retryIntervals = intArrayOf(30, 180, 1800)

    /**
     * Lower and upper bounds, in seconds, that calculateIntervalAndAccuracy clamps the GPS
     * interval to.
     */
    private val minInterval = 5
    private val maxInterval = 600
    /**
     * In metres: a beacon fence closer than this starts beacon scanning, and a beacon match only
     * counts when the fence is within it.
     */
    internal val proximityDistance = 150
    /**
     * Starting value of the running average speed in m/s, the unit Location.speed uses.
     */
    private val defaultSpeed = 28f
    /**
     * Floor for the running average, so the distance-over-speed interval never divides by a
     * near-zero speed.
     */
    private val minAverageSpeed = 0.5f
    /**
     * Added at each averaging step, so an average that is fed only zero speeds stays above zero.
     */
    private val speedEpsilon = 0.0001f
    /**
     * Equatorial Earth radius in metres, used as the sphere radius in the haversine distance.
     */
    private val earthRadius = 6378137.0
    /**
     * Within this many metres of the nearest fence, calculateIntervalAndAccuracy asks for the
     * higher GPS priority.
     */
    private val highAccuracyDistance = 50
    /**
     * A fix worse than this, in metres, makes an active high-accuracy mode near a fence fall back
     * to priority 1.
     */
    private val accuracyThreshold = 30
    /**
     * Fixes whose accuracy radius is 200 m or more are rejected by ActionReceiver, and the GPS
     * update is retried with a growing delay.
     */
    private val maxAccuracy = 200

    /**
     * Step and ceiling, in seconds, for the delay used after bad-accuracy fixes.
     */
    private val badAccuracyIntervalStep = 10
    private val badAccuracyIntervalMax = 200

    /**
     * More than this many consecutive bad fixes switch the GPS priority to 2.
     */
    private val accuracyBadCounterMax = 3
    /**
     * Number of one-minute waits that lockWorker performs.
     */
    private val lockMinutes = 60
    /**
     * Written only by checkRecognitionStatus. It gates every use of activity recognition in this
     * class.
     */
    private var canUseActivityRecognition = false
    /**
     * Unregistered in onStopped when non-null.
     */
    var receiver: BroadcastReceiver? = null

    /**
     * Cancelled in onStopped. They are assigned outside the code shown here.
     */
    var fencesJob: Job? = null
    var updateJob: Job? = null
    /**
     * Keeps handleFences passes from overlapping when current-location and beacon broadcasts
     * arrive close together.
     */
    private val fencesLock = Mutex()

    /**
     * Set for each current-location fix. calculateIntervalAndAccuracy recomputes only when it is
     * set and then clears it, so several calls for one fix reuse the same interval.
     */
    private var locationUpdated = true

    /**
     * Guards startBeaconUpdate and cancelBeaconUpdate so that each starts or stops the beacon
     * service only once per change of state.
     */
    private var beaconScanning = false
    /**
     * Cleared when beacon scanning starts and set again by the first beacon update. While it is
     * false, a triggered observation is held back until beacon data is available.
     */
    private var beaconUpdatable = true
    internal var devMode = false
    /**
     * Tracks whether high-accuracy mode was chosen near a fence. It lets a poor fix step down to
     * priority 1 without leaving the near-fence mode.
     */
    private var highAccuracyActive = false
    /**
     * Distance in metres to the nearest fence with active events in the last handleFences pass. It
     * is Double.MAX_VALUE when no fence was measured, and it drives the interval calculation.
     */
    private var minDistance = 0.0
    /**
     * Running average in m/s, halved towards each new speed reading in
     * calculateIntervalAndAccuracy.
     */
    private var averageSpeed = defaultSpeed
    /**
     * Set when the path between the previous and current fix intersects a line fence. The
     * observation then reports the previous location first.
     */
    private var lineCrossed = false
    /**
     * Set to true by updateFences.
     */
    var fenceUpdate = false
    /**
     * Delay in seconds for the next GPS update, written by calculateIntervalAndAccuracy and reused
     * when the receiver has to wait for a location.
     */
    private var interval = minInterval
    /**
     * Count of backoff steps taken so far, capped at the size of retryIntervals. It is shared by
     * the install-ID and fence-request retries.
     */
    private var attemptCount = 0
    /**
     * Resolved on first use, so it is not read before the worker's application context exists.
     */
    val mCtx: Context by lazy { applicationContext }
    /**
     * Created in init only on builds below API 21. cancelGPSUpdate cancels the alarm through it.
     */
    var gpsUpdateIntent: PendingIntent? = null
    /**
     * Runs FenceUpdateTimerTask once a second. init replaces it and cancels the previous one.
     */
    internal var dwellTimer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Set in onStart. cancelGPSUpdate skips cancelling while it is null.
     */
    internal var alarmManager: AlarmManager? = null
    /**
     * Must be assigned before any network call here. Reading it uninitialised throws
     * UninitializedPropertyAccessException.
     */
    lateinit var retrofit: Retrofit
    var receiverRegistered = false

    /**
     * Current bad-accuracy delay in seconds, from 0 up to badAccuracyIntervalMax.
     */
    private var accuracyBadInterval = 0

    /**
     * Consecutive fixes rejected for accuracy. A good fix resets it to 0.
     */
    private var accuracyBadCounter = 0

    // <STATUS> -----------------------------------------------------------------------------------------
    override fun onActivityStateChanged(state: ActivityState) {
        // Transitions are ignored until checkRecognitionStatus has run with the permission
        // granted.
        if (!canUseActivityRecognition)
            return

        when (state) {
            ActivityState.STATE_IDLE -> {
                if (devMode)
                    Log.d(tag, "ActivityRecognitionManager event: Device is Idle")
                // Going idle only records the state. No GPS update is scheduled here, so the
                // schedule set by the last pass stays in place.
                setIdleState()
            }

            ActivityState.STATE_MOVING -> {
                setMovingState()

                if (devMode)
                    Log.d(tag, "ActivityRecognitionManager event: Device is Moving")
                // A MOVING event schedules a 1 s update only when the tracker reports its previous
                // event cycle finished, so a burst of MOVING events does not keep rescheduling.
                if (movementTracker.isEventsFinished()){
                    movementTracker.pushUpdateEvent()
                    setGPSUpdate(1, 6)
                }
            }

            else -> {}
        }
    }

    /**
     * True when the last state is MOVING, which is the initial value.
     */
    private fun isActivityMoving() = activityState == ActivityState.STATE_MOVING

    private fun broadcastToApp(intent: Intent) {
        // Setting the package limits delivery to receivers inside the host app.
        intent.setPackage(mCtx.packageName)
        mCtx.sendBroadcast(intent)
    }

    private fun setIdleState() {
        activityState = ActivityState.STATE_IDLE
    }

    private fun setMovingState() {
        activityState = ActivityState.STATE_MOVING
    }

    /**
     * Each change of the counter re-evaluates the GPS priority at once.
     */
    private fun increaseAccuracyBadCounter(){ accuracyBadCounter++; changeAccuracy() }
    private fun resetAccuracyBadCounter(){ accuracyBadCounter = 0; changeAccuracy() }

    private fun changeAccuracy(){
        // With the maximum at 3, the fourth consecutive bad fix selects priority 2, and any good
        // fix resets the counter and selects 1. calculateIntervalAndAccuracy logs 2 as
        // HIGH_ACCURACY and 1 as BALANCED_POWER.
        if (accuracyBadCounter > accuracyBadCounterMax) SolbedexPreferences.getInstance(mCtx).setGpsPriority(2)
        else SolbedexPreferences.getInstance(mCtx).setGpsPriority(1)
    }

    // Grows the retry interval by one step while it stays within the maximum
    private fun calculateBadAccuracyUpdateTime(): Int{
        // The new value is also stored in the field, so the step persists across fixes until
        // resetBadAccuracyInterval sets it back to 0.
        val next = accuracyBadInterval + badAccuracyIntervalStep

        if (next <= badAccuracyIntervalMax){
            accuracyBadInterval = next
        }

        return accuracyBadInterval
    }

    private fun resetBadAccuracyInterval(){ accuracyBadInterval = 0 }

    fun checkRecognitionStatus(){
        // ACTIVITY_RECOGNITION is a runtime permission, so the check reflects the current grant
        // each time this runs.
        if (ActivityCompat.checkSelfPermission(applicationContext,
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
            canUseActivityRecognition = true
        }
        else{
            if (devMode) Log.d(tag, "WARNING! ACTIVITY_RECOGNITION permission not granted")
            canUseActivityRecognition = false
        }
    }
    // </STATUS> ----------------------------------------------------------------------------------------------------------------------------

    // <JOB SERVICE> ----------------------------------------------------------------------------------------------------------------------------

    override fun onStopped() {
        // The jobs are cancelled and the receiver is unregistered here, because the work outlives
        // doWork(). The receiver goes first: cancelling fencesJob lets startService() go on to its
        // own release, which then finds it unregistered.
        receiver?.let {
            applicationContext.unregisterReceiver(it)
            receiverRegistered = false
        }

        updateJob?.cancel()
        fencesJob?.cancel()
        super.onStopped()
    }

    override fun doWork(): Result {
        // The worker reports success at once. The real work continues in startService() on
        // GlobalScope, outside the worker's lifetime.
        GlobalScope.launch {
            this@SolbedexService.startService()
        }

        return Result.success()
    }

    /**
     * Prepares the service: it reads dev mode first so the logs below honour it, builds the
     * SolbeDex instance from the stored app key if none exists, and forces GPS priority 2. On
     * builds below API 21 it creates the alarm PendingIntent, and it then starts the one-second
     * fence timer.
     */
    fun init(){
        devMode = SolbedexPreferences.getInstance(mCtx).isDevMode

        if (!SolbeDex.isCreated()) {
            if (devMode)
                Log.d(tag, "SolbeDex instance is not running. Creating now...")
            val key = SolbedexPreferences.getInstance(mCtx).appKey

            // The builder gets the application context, the stored key and null as its third
            // argument.
            SolbeDex.Builder(applicationContext, key, null).build()
        }

        if (devMode)
            Log.d(tag, "Creating Job service...")

        if (devMode)
            Log.d(tag, "Dev Mode is ON.")

        // Priority 2 holds until the first interval calculation or accuracy check picks another.
        SolbedexPreferences.getInstance(mCtx).setGpsPriority(2)
        // The instance is requested here before the receiver or the timer reads it, and the return
        // value is not used.
        SolbedexDataManager.getInstance()

        // Only builds below API 21 schedule with AlarmManager, through ScheduleAlarmAction, and
        // those builds need this broadcast PendingIntent. Request code 0 with FLAG_UPDATE_CURRENT
        // updates any existing intent with the same target.
        if (Build.VERSION.SDK_INT < 21) {
            val intent = Intent(mCtx, SolbedexGPSManager::class.java)
            gpsUpdateIntent = PendingIntent.getBroadcast(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            // The GPS manager is triggered once right away, both as a global and as a local
            // broadcast.
            mCtx.sendBroadcast(intent)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        }

        // A repeated init replaces the timer, so the one it had is cancelled first.
        dwellTimer?.cancel()
        timerTask = FenceUpdateTimerTask()
        dwellTimer = Timer()
        // FenceUpdateTimerTask runs every second after a 1 s delay until the timer is cancelled.
        dwellTimer?.schedule(timerTask, 1000, 1000)
    }

    /**
     * Records the AlarmManager, checks GPS and Bluetooth availability, reports a BLE error below
     * API 18, starts device registration and then reports onStarted. The callback fires even when
     * installDevice stopped early because no app key is set.
     */
    fun onStart(){

        alarmManager = mCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (devMode)
            Log.d(tag, "Android SDK Version: " + Build.VERSION.SDK_INT)

        if (!UtilFunctions.isGpsEnabled(mCtx) && devMode)
            Log.d(tag, "GPS is not enabled!")

        // Bluetooth LE scanning requires API 18, so older builds only get the error callback.
        if (Build.VERSION.SDK_INT >= 18) {
            if (!UtilFunctions.isBluetoothEnabled(mCtx) && devMode)
                Log.d(tag, "Bluetooth is not enabled!")
        } else {
            if (devMode)
                Log.d(tag, "Your phone is not compatible with Bluetooth LE")

            // The callback is fetched from preferences each time, and the safe call skips it when
            // it is unset.
            if (SolbedexPreferences.getInstance(mCtx).serviceCallback != null)
                SolbedexPreferences.getInstance(mCtx).serviceCallback?.onError(
                    SolbedexError(
                        SolbedexError.ErrorType.BLE_ERROR,
                        "BLE is not supported"
                    )
                )
        }

        installDevice()

        if (SolbedexPreferences.getInstance(mCtx).serviceCallback != null)
            SolbedexPreferences.getInstance(mCtx).serviceCallback?.onStarted()
    }

    /**
     * An empty app key stops registration. A negative stored install ID means the device has not
     * registered yet, so one is requested. Otherwise registration is done and the fences are
     * refreshed.
     */
    private fun installDevice(){
        val key = SolbedexPreferences.getInstance(mCtx).appKey
        val instanceId = SolbedexPreferences.getInstance(mCtx).instanceId

        if (key.isEmpty()) {
            if (devMode)
                Log.d(tag, "You haven't set your application key...")
            return
        }

        // Negative means no install ID has been stored yet, and the same rule gates
        // NEW_INSTANCE_ID handling in ActionReceiver.
        if (SolbedexPreferences.getInstance(mCtx).installId < 0) {
            if (devMode)
                Log.d(tag, "Install ID is not set")

            getInstallID(key, instanceId)
        }
        else{
            if (devMode)
                Log.d(tag, "Install ID is set")

            updateFences()
        }
    }

    /**
     * Starts a fence refresh by dropping the init location and asking for a GPS fix after
     * minInterval seconds. The fix that follows supplies the new init location, and its broadcast
     * fetches the fences.
     */
    private fun updateFences(){
        fenceUpdate = true

        // Init location is refreshed before fences are fetched, otherwise they come from the previous location
        SolbedexDataManager.getInstance().initLocation = null

        // The label, like every setGPSUpdate label, appears only in the log line.
        setGPSUpdate(minInterval, 7)

        if (devMode)
            Log.d(tag, "Updating fences after ${minInterval}s")
    }

    /**
     * When online, it posts the device description to /install, and InstallIdCallback handles the
     * reply. When offline, it calls itself again after the next backoff step: 30 s, then 180 s,
     * then 1800 s for every later attempt.
     */
    fun getInstallID(key: String, instanceId: String){
        if (devMode)
            Log.d(tag, "Getting Install ID...")

        if (UtilFunctions.isNetworkAvailable(mCtx)) {
            val service = retrofit.create(SolbedexApi::class.java)

            if (devMode) {
                // The key is masked in the log, while the instance ID and device details are
                // printed.
                Log.d(tag, "appKey:***")
                Log.d(tag, "instanceId:${instanceId}")
                Log.d(tag, "Build.MANUFACTURER:${Build.MANUFACTURER}")
                Log.d(tag, "Build.MODEL:${Build.MODEL}")
                Log.d(tag, "UtilFunctions.getTotalMemorySize(mCtx):${UtilFunctions.totalMemorySize(mCtx)}")
                Log.d(tag, "String.valueOf(Build.VERSION.SDK_INT):${Build.VERSION.SDK_INT}")
            }


            // The path is passed with each call and resolved against the Retrofit base URL.
            val responseCall = service.getInstallId(
                "/install",
                InstallRequest(
                    key,
                    instanceId,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    UtilFunctions.totalMemorySize(mCtx),
                    "Android",
                    Build.VERSION.SDK_INT.toString()
                )
            )

            if (devMode)
                Log.d(tag, "Request:${service}")

            // The callback receives this worker with the key and instance ID, so it can act on the
            // reply or retry with the same values.
            responseCall.enqueue(InstallIdCallback(this, key, instanceId))
        }
        else {
            if (devMode)
                Log.d(tag, "No internet connection!")

            val newVal = getAttemptRetryInverval()

            if (devMode)
                Log.d(tag, "Getting Install ID after $newVal seconds")

            // The Deferred is not kept, so this retry runs on GlobalScope regardless of the
            // worker's lifetime, and onStopped does not cancel it.
            GlobalScope.async {
                delay(newVal * 1000L)
                getInstallID(key, instanceId)
            }
        }
    }

    /**
     * Sends the new instance ID and device details to /install/<installId>/. Failure and a missing
     * network are only logged, with no retry.
     */
    private fun updateInstanceId(instanceId: String, installId: Long){
        if (devMode)
            Log.d(tag, "Updating Instance ID...")

        if (UtilFunctions.isNetworkAvailable(mCtx)) {
            val service = retrofit.create(SolbedexApi::class.java)

            val responseCall = service.updateInstanceId(
                "/install/$installId/",
                InstanceIdUpdateRequest(
                    instanceId,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    UtilFunctions.totalMemorySize(mCtx),
                    "Android",
                    Build.VERSION.SDK_INT.toString()
                )
            )

            responseCall.enqueue(object : Callback<InstallIdResponse> {
                override fun onResponse(call: Call<InstallIdResponse>, response: Response<InstallIdResponse>) {
                    // Retrofit returns a null body for a non-2xx reply as well as for an empty
                    // one, so both are reported as errors.
                    val responce = response.body()

                    if (responce != null) {
                        if (devMode) {
                            Log.d(tag, "Updating Instance ID has succeeded!")
                            Log.d(tag, "${responce.id}")
                        }
                    } else {
                        if (devMode)
                            Log.d(tag, "Updating Instance ID has failed!")
                        ErrorReporter.reportError(mCtx, retrofit, NullPointerException("responce.body is null"), hashMapOf<String, String>())
                    }
                }

                override fun onFailure(call: Call<InstallIdResponse>, t: Throwable) {
                    if (devMode)
                        Log.d(tag, "Updating Instance ID has failed!")
                }
            })
        } else {
            if (devMode)
                Log.d(tag, "No internet connection!")
        }
    }

    /**
     * Advances the shared backoff and returns the delay in seconds. Tracing from 0: the first call
     * gives index 0, so 30 s, then 180 s, then 1800 s. After that attemptCount stays at 3 and
     * every call returns 1800 s. Only clearAttempts sets it back to 0.
     */
    fun getAttemptRetryInverval(): Int {
        // The increment comes before the read, so index attemptCount - 1 is never negative.
        if (attemptCount < (retryIntervals.size)) {// There are only 3 intervals available for retries
            attemptCount += 1
        }

        return retryIntervals[attemptCount - 1]
    }

    fun clearAttempts() {
        attemptCount = 0
    }

    /**
     * Asks for a GPS fix after 1 s with label 5.
     */
    fun initTracking() {
        if (devMode)
            Log.d(tag, "Initialising tracking services...")

        setGPSUpdate(1, 5)
    }

    // <ALARM MANAGER>
    fun <T> runWithDifferenseApi(minimumApi: Int, currentApi: () -> T, deprecatedApi: () -> T) {
        if (Build.VERSION.SDK_INT >= minimumApi) {
            currentApi()
            return
        }
        deprecatedApi()
    }

    /**
     * Schedules the next GPS fix after newTimeoutSeconds. From API 21 ScheduleGpsJobAction does
     * the scheduling, and below it ScheduleAlarmAction. The label only tags the log line.
     */
    fun setGPSUpdate(newTimeoutSeconds: Int, label: Int) {

        if (devMode)
            Log.d(tag, "Starting GPS update after $newTimeoutSeconds sec, label $label")

        runWithDifferenseApi(Build.VERSION_CODES.LOLLIPOP, ScheduleGpsJobAction(this, newTimeoutSeconds), ScheduleAlarmAction(this, newTimeoutSeconds))
    }

    /**
     * Cancels a pending alarm-based update through gpsUpdateIntent. Any exception, including a
     * null gpsUpdateIntent, is caught and only logged in dev mode.
     */
    fun cancelGPSUpdate() {
        if (devMode)
            Log.d(tag, "Cancelling scheduled GPS update")

        try {
            if (alarmManager != null) {
                alarmManager!!.cancel(gpsUpdateIntent!!)
            }
        }
        catch (e:Exception){
            if (devMode)
                Log.d(tag, "Error cancelling GPS update")
        }
    }

    fun cancelBeaconUpdate() {
        // Does nothing unless a scan is running, so repeated calls from every handleFences pass
        // are harmless.
        if (beaconScanning) {
            beaconScanning = false
            // Makes triggered observations possible again, since no beacon update will arrive to
            // release them once scanning stops.
            beaconUpdatable = true

            if (devMode)
                Log.d(tag, "Cancelling beacon update")

            mCtx.stopService(Intent(mCtx, SolbedexBeaconManager::class.java))
            // The data manager's scanning flag and the BEACON_SCAN broadcast both report the
            // stopped scan.
            SolbedexDataManager.getInstance().setScanning(false)
            val intent = Intent()
            intent.action = BEACON_SCAN
            intent.putExtra("scanning", false)
            broadcastToApp(intent)
        }
    }

    /**
     * When online, it requests the fences within radius of the location from /install/location,
     * with the install ID, and FencesCallback handles the reply. When offline, it waits one
     * backoff step from getAttemptRetryInverval and tries again.
     */
    fun getFences(location: Location, radius: Int) {

        if (devMode)
            Log.d(tag, "Getting SolbeDex fences...")

        if (UtilFunctions.isNetworkAvailable(mCtx)) {
            val service = retrofit.create(SolbedexApi::class.java)
            val callback = FencesCallback(this@SolbedexService)
            val url:String = "/install/location"
            val request = service.getLocations(
                url,
                SolbedexPreferences.getInstance(mCtx).installId,
                location.latitude,
                location.longitude,
                radius,
            )
            request.enqueue(callback)
        } else {
            if (devMode)
                Log.d(tag, "No internet connection!")

            val newVal = getAttemptRetryInverval()
            if (devMode)
                Log.d(tag, "Getting fences after $newVal seconds")

            GlobalScope.async {
                delay(newVal * 1000L)

                // Retries use the stored init location rather than the location passed in, so a
                // newer init location wins. A cleared one is left to the next fix, whose new init
                // location fetches the fences.
                val loc = SolbedexDataManager.getInstance().initLocation
                if (loc != null) getFences(loc, searchRadius)
            }
        }
    }

    // <ACTIONS>
    private suspend fun handleFences() {
        // Cleared at the start of each pass and set below when any fence has an exit event and the
        // device lies within that fence's radius.
        hasExitEvent = false
        val dataManager = SolbedexDataManager.getInstance()
        // The receiver only launches a pass after checking that the current location is non-null.
        val curLoc = dataManager.currentLocation
        val prvLoc = dataManager.previousLocation
        var location_shape: Geometry? = null
        // Read once per pass, so confirmations that arrive during the pass change the state of
        // these same fence objects.
        val fences = dataManager.fences
        val beacons = dataManager.beacons
        var triggered = false
        var distanceToZone = 0.0
        // Reset so that a pass that measures no fence leaves it at MAX_VALUE, which downstream
        // code treats as N/A.
        minDistance = Double.MAX_VALUE
        lineCrossed = false

        if (devMode)
            Log.d(tag, "Handling fences...")

        // WKT takes longitude as x before latitude as y, matching the order JTS uses for
        // coordinates.
        val walkerLocation = "POINT (" + curLoc.longitude + " " + curLoc.latitude + ")"
        val reader = WKTReader()
        try {
            location_shape = reader.read(walkerLocation)
        } catch (e: ParseException) {
            e.printStackTrace()
            val reportProperties = HashMap<String, String>()
            reportProperties["location_text"] = walkerLocation
            ErrorReporter.reportError(mCtx, retrofit, e, reportProperties)
        }

        if (devMode) {
            if (fences != null) {
                Log.d(tag, "Number of fences to handle: ${fences.size}")
            } else {
                Log.d(tag, "Number of fences is null ")
            }
        }

        // With no usable position or no fences, beacon scanning stops. A moving device under
        // activity recognition reschedules only if the tracker is waiting for an update time,
        // while every other case backs off to 1800 s.
        if (location_shape == null || fences == null || fences.isEmpty()) {
            cancelBeaconUpdate()

            if (devMode)
                Log.d(tag, "Is device moving? " + isActivityMoving())

            // While moving under activity recognition, the next fix comes from the tracker
            // schedule or from transition events, not from the long backoff below.
            if (canUseActivityRecognition && isActivityMoving()) {
                if (movementTracker.isEventWaitingUpdateTime()) {
                    calculateIntervalAndAccuracy()
                    movementTracker.setScheduledTime(interval)
                    setGPSUpdate(interval, 16)
                }

                return
            }

            // User is probably idle inside a fence, so GPS updates become less frequent.
            if (devMode)
                Log.d(tag, "Device is idle too long inside a fence, decreasing frequence for GPS update")

            setGPSUpdate(retryIntervals[2], 4)
            return
        }

        // Minimum distance over the fences that have active events. Skipped fences do not count
        // towards it.
        var trueDistance = Double.MAX_VALUE
        var deviceInsideFence = false
        // Set when any beacon fence is within proximityDistance. It decides whether beacon
        // scanning runs after the loop.
        var scanBeacons = false
        // Set when the device is inside a fence it has entered but that is not yet handled. It
        // switches activity-recognition listening on.
        var waitingForActivity = false
        for (currentFence in fences) {

            if (devMode)
                Log.d(tag, "Fence - " + currentFence.name)

            if (devMode)
                Log.d(tag, "    States:")

            if (devMode)
                Log.d(tag, "        Entered - " + currentFence.isEntered)

            // Signed distance in metres from the fence shape to the fix, negative when the fix is
            // inside.
            distanceToZone = calculateDistance(currentFence.location, location_shape)
            var hasActiveEvents = false
            for (event in currentFence.events) {

                if (devMode)
                    Log.d(
                        tag,
                        "        Event - id(" + event.id + ") type(" + event.type + ") active(" + event.isActive + ")"
                    )

                if (event.isActive)
                    hasActiveEvents = true

                // The test uses the unadjusted distance, so it holds when the fix is within the
                // radius. For example, 80 m from a fence with radius 100 gives 80 - 100 = -20,
                // which counts as an exit event.
                if (event.type == "exit" && 0.0 >= distanceToZone - currentFence.radius)
                    hasExitEvent = true
            }

            // Once every event on a fence is confirmed and inactive, the fence is ignored
            // entirely, including for the minimum distance.
            if (!hasActiveEvents) {

                Log.d(tag, "There are no active events for this fence! Skipping it...")
                continue
            }

            // Point and polygon fences share the enter, dwell and exit logic. Only point fences
            // subtract their radius.
            if (currentFence.type == "point" || currentFence.type == "polygon") {

                if (currentFence.type == "point")
                    // A point fence is a circle around the point. At 130 m from a point with
                    // radius 100 the result is 30 m outside, and at 60 m it is -40, which is
                    // inside.
                    distanceToZone -= currentFence.radius

                if (devMode)
                    Log.d(tag, "Distance to " + currentFence.name + " zone = " + distanceToZone)

                // Inside a fence: an entry triggers if the fence is not yet entered. An entered
                // fence that is not yet handled waits for activity recognition, and an active
                // dwell also triggers.
                if (distanceToZone <= 0) {
                    if (!currentFence.isEntered) {
                        triggered = true

                        if (devMode)
                            Log.d(tag, "====== Triggered event: Entered " + currentFence.name + " ======")
                    } else if (!currentFence.isHandled)
                        waitingForActivity = true

                    if (currentFence.isDwellActive) {
                        triggered = true

                        if (devMode)
                            Log.d(tag, "====== Triggered event: Dwelled " + currentFence.name + " ======")
                    }

                    deviceInsideFence = true
                    // Stored as a positive depth, so -40 becomes 40 m and minDistance measures how
                    // far the fix lies from the edge in either direction.
                    distanceToZone = Math.abs(distanceToZone)
                } else if (currentFence.isEntered && distanceToZone - curLoc.accuracy > 0) {
                    triggered = true

                    if (devMode)
                        Log.d(tag, "====== Triggered event: Exited " + currentFence.name + " ======")
                }
            } else if (currentFence.type == "line") {

                if (devMode)
                    Log.d(tag, "Distance to " + currentFence.name + " zone = " + distanceToZone)

                val walkerPreviousLocation =
                    "LINESTRING (" + prvLoc.longitude + " " + prvLoc.latitude + ", " + curLoc.longitude + " " + curLoc.latitude + ")"
                var lineString: Geometry? = null
                try {
                    lineString = reader.read(walkerPreviousLocation)
                } catch (e: ParseException) {
                    e.printStackTrace()
                    val properties = HashMap<String, String>()
                    properties["line_path"] = walkerPreviousLocation
                    ErrorReporter.reportError(mCtx, retrofit, e, properties)
                }

                if (lineString != null) {
                    val shape = currentFence.location
                    val crossed = crossingLines(shape, lineString)
                    if (crossed) {
                        triggered = true
                        // Marks the pass so that the observation reports the previous location and
                        // then sends a second one with the current location.
                        lineCrossed = true

                        if (devMode)
                            Log.d(tag, "====== Triggered event: Crossing " + currentFence.name + " ======")
                    }
                }
            } else {
                // Any other fence type is handled as a beacon fence. The cast throws
                // ClassCastException if the object is not a SolbedexBeaconFence.
                val fence = currentFence as SolbedexBeaconFence
                if (devMode)
                    Log.d(tag, "        Proximity: " + fence.proximity)
                // Any beacon fence within 150 m turns scanning on for this pass.
                if (distanceToZone < proximityDistance && !scanBeacons)
                    scanBeacons = true

                var nearestBeacon: Beacon? = null

                if (beacons != null) {
                    for (beacon in beacons) {
                        // The first scanned beacon with the same major and minor is taken. The
                        // UUID is not compared.
                        if (fence.major == beacon.major && fence.minor == beacon.minor) {
                            nearestBeacon = beacon
                            break
                        }
                    }
                }

                // A match needs the scanned proximity to be at least as close as the fence's
                // level, and the fence to be within 150 m.
                if (nearestBeacon != null && proximityLessOrEquals(
                        nearestBeacon.proximity,
                        fence.proximity
                    ) && distanceToZone < proximityDistance
                ) {
                    if (!fence.isEntered) {
                        triggered = true

                        if (devMode)
                            Log.d(
                                tag,
                                "====== Triggered event: Entered " + currentFence.name + "(" + fence.proximity + ") ======"
                            )
                    }

                    if (fence.isDwellActive) {
                        triggered = true

                        if (devMode)
                            Log.d(
                                tag,
                                "====== Triggered event: Dwelled " + currentFence.name + "(" + fence.proximity + ") ======"
                            )
                    }

                    deviceInsideFence = true
                } else {
                    // An entered beacon fence with no qualifying beacon counts as exited.
                    if (fence.isEntered) {
                        triggered = true

                        if (devMode)
                            Log.d(
                                tag,
                                "====== Triggered event: Exited " + currentFence.name + "(" + fence.proximity + ") ======"
                            )
                    }
                }
            }

            // Point and polygon fences compare their positive depth or distance here, and line and
            // beacon fences compare their raw distance.
            if (distanceToZone < trueDistance)
                trueDistance = distanceToZone


        }


        // Broadcast distance and inside state
        minDistance = trueDistance
        var minDist = "N/A"
        // Half of MAX_VALUE separates a real distance from the no-fence sentinel. A real one is
        // rounded to whole metres, so 37.6 is reported as 38.
        if (minDistance < Double.MAX_VALUE / 2) minDist = Math.round(minDistance).toString()

        dataManager.setMinDistance(minDist)
        dataManager.setInside(deviceInsideFence)

        val intent = Intent()
        intent.action = NEW_DISTANCE
        intent.putExtra("distance", minDist)
        intent.putExtra("inside", deviceInsideFence)
        broadcastToApp(intent)

        // Listening runs only while a fence waits for activity. Otherwise listening stops and the
        // state is set to idle, so the next pass does not take the moving path.
        if (canUseActivityRecognition) {
            if (waitingForActivity) {
                if (devMode)
                    Log.d(tag, "Listen activity recognition usage")

                ActivityTransitionManager.getInstance(mCtx).startTransitionUpdates(this)
            } else {
                if (devMode)
                    Log.d(tag, "Stop activity recognition usage")

                ActivityTransitionManager.getInstance(mCtx).stopTransitionUpdates()
                setIdleState()
            }
        }

        // The beacon service is started or stopped on every pass to match this pass's proximity
        // result.
        if (scanBeacons)
            startBeaconUpdate()//beacon scanner
        else
            cancelBeaconUpdate()//beacon scanner

        var sent = false

        // While beaconUpdatable is false, which happens just after scanning starts, a trigger is
        // held back. The first BroadcastBeaconUpdate sets it again and reruns this pass with
        // beacon data.
        if (triggered && beaconUpdatable) {
            val beaconsData =
                ArrayList<ObservationBeacon?>()
            var locationData: ObservationLocation
            // A crossing is reported at the previous fix, the other end of the crossing segment.
            if (!lineCrossed) {
                if (devMode)
                    Log.d(tag, "Location: " + curLoc.latitude + ", " + curLoc.longitude)

                locationData = ObservationLocation(curLoc.latitude, curLoc.longitude, curLoc.accuracy)
            } else {
                if (devMode)
                    Log.d(tag, "Location: " + prvLoc.latitude + ", " + prvLoc.longitude)

                locationData = ObservationLocation(prvLoc.latitude, prvLoc.longitude, prvLoc.accuracy)
            }

            // Every scanned beacon goes into the observation, not only the ones that matched a
            // fence.
            if (beacons != null) {
                for (beacon in beacons) {
                    if (devMode)
                        Log.d(
                            tag,
                            "Beacon: " + beacon.uuid + " - Major: " + beacon.major + " - Minor: " + beacon.minor + " - Proximity: " + beacon.proximity + " - TxPower: " + beacon.txPower + " - RSSI: " + beacon.rssi
                        )
                    beaconsData.add(
                        ObservationBeacon(
                            beacon.uuid, beacon.major, beacon.minor, beacon.proximity,
                            beacon.txPower, beacon.rssi
                        )
                    )
                }
            }
            val tags: Map<String, String> = SolbedexPreferences.getInstance(mCtx).tags

            // The send runs on IO and is joined, so the pass suspends under fencesLock until all
            // sends finish. The sent value written inside the coroutine is read after the join.
            GlobalScope.launch(context = Dispatchers.IO) {

                if (devMode)
                    Log.d(tag, "Start sending Observation!")

                // The observation is tried at most twice before the pass falls back to normal
                // scheduling.
                sent = sendObservation(locationData, tags, beaconsData.toTypedArray())

                if (devMode)
                    Log.d(tag, "Observation sent result - $sent!")

                if (!sent) {
                    if (devMode)
                        Log.d(tag, "Observation result is false, resend...")

                    sent = sendObservation(locationData, tags, beaconsData.toTypedArray())

                    if (devMode)
                        Log.d(tag, "Resend observation result - $sent!")
                }

                if (devMode)
                    Log.d(tag, "Observation status - $sent!")

                // The current-location observation after a crossing goes out even when the first
                // one failed, and its result is only logged.
                if (lineCrossed) {
                    locationData = ObservationLocation(curLoc.latitude, curLoc.longitude, curLoc.accuracy)
                    val current_sent = sendObservation(locationData, tags, beaconsData.toTypedArray())

                    if (devMode)
                        Log.d(tag, "Observation LineCrossed current location sent status - $current_sent!")
                }

                if (sent) { // If observation sent succesfuly then start to save battery

                        // A moving device waiting for activity gets no GPS update from here, so
                        // the next fix depends on transition events.
                        if (canUseActivityRecognition && waitingForActivity && isActivityMoving()) {
                            Log.d(tag, "Device using activity recognition. Waiting events...")
                        } else { // Device idle or activity recognition disabled

                            // Calculate the next update time
                            if (devMode)
                                Log.d(tag, "Observation sent. Calculate interval and set a new gps update")

                            calculateIntervalAndAccuracy()
                            setGPSUpdate(interval, 18)
                        }
                }
            }.join()

            // After a successful send the pass ends. A failed send falls through to the scheduling
            // below.
            if (sent) return
        }

        // An exit-capable fence the device is inside, while it waits for activity, hands control
        // to activity recognition and resets the trigger cooldown.
        if (canUseActivityRecognition && hasExitEvent && waitingForActivity) {
            ActivityTransitionManager.getInstance(mCtx).startTransitionUpdates(this)
            Log.d(tag, "Device using activity recognition. Waiting for recognition events...")
            if (movementTracker.isEventWaitingUpdateTime()){ // Prevents from trigger via BeaconUpdate
                calculateIntervalAndAccuracy()
                movementTracker.setScheduledTime(interval)
                setGPSUpdate(interval, 50)
            }
            trigerEventTime = 0
        } else {
            Log.d(tag, "Event_triggered $triggered hasExitEvent $hasExitEvent")

            // The cooldown grows by 20 s per pass without that hand-off, from 0 to 20 to 40 to 60,
            // and then stays at 60.
            if (trigerEventTime + trigerEventStep <= trigerEventMaxTime) {
                trigerEventTime += trigerEventStep
            }

            calculateIntervalAndAccuracy()

            // At 1 m/s or more the computed interval is used as it is.
            if (curLoc.speed >= 1f) {
                Log.d(
                    tag,
                    "Request gps update. Cur_location have speed " + curLoc.speed + " meters/second. Interval " + interval + " sec."
                )

                setGPSUpdate(interval, 32)
            } else {
                Log.d(
                    tag,
                    "Request gps update. Looks like device not moving or moving speed received from cur_location lower then 1 meters/second.\nNew Interval " + interval + " sec and trigerEventTime from timer is " + trigerEventTime + ".\nIf mInterval lower then trigerEventTime we will use trigerEventTime to decrease battery usage"
                )
                // A slow or stationary device waits the larger of the two values. For example, an
                // interval of 5 with trigerEventTime at 40 gives 40 s.
                setGPSUpdate(if (interval <= trigerEventTime) trigerEventTime else interval, 33)
            }

            movementTracker.resetToFinished()
        }
    }

    /**
     * Holds a partial wake lock while posting the observation to /observation. The request runs
     * synchronously on an IO coroutine that is joined. The method returns true only for a
     * successful reply with a body, and it confirms each returned event and broadcasts its message
     * data. Any exception, including a network failure, yields false.
     */
    suspend fun sendObservation(
        location: ObservationLocation,
        tags: Map<String, String>,
        beaconsData: Array<ObservationBeacon?>
    ): Boolean {
        // The lock has no timeout and is released once the request coroutine has been joined.
        val wakeLock = (mCtx.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag"
        ).apply { acquire() }

        var sent = false

        GlobalScope.launch (context = Dispatchers.IO){

            if (devMode)
                Log.d(tag, "Sending observation to server...")

            try {
                val service = retrofit.create(SolbedexApi::class.java)
                val responseCall = service.sendObservation(
                    "/observation",
                    ObservationRequest(
                        location,
                        beaconsData,
                        tags,
                        SolbedexPreferences.getInstance(mCtx).installId
                    )
                ).execute()

                if (responseCall.isSuccessful) {
                    if (devMode) {
                        Log.d(tag, "Observation was sent successfully!")
                        // REPORT_SENT is only broadcast in dev mode.
                        val observationSuccessful = Intent()
                        observationSuccessful.action = REPORT_SENT
                        broadcastToApp(observationSuccessful)
                    }
                    val jsonResponse = responseCall.body()

                    if (jsonResponse != null) {

                        if (devMode)
                            Log.d(tag, "Id - " + jsonResponse.id)

                        if (devMode)
                            Log.d(tag, "Events - " + jsonResponse.events)

                        if (jsonResponse.events != null) {
                            for (e in jsonResponse.events) {
                                // Events that carry a proximity go to the beacon overload, which
                                // also matches on the fence's proximity level.
                                if (e.proximity != null)
                                    confirmEvent(e.id, e.eventType, e.proximity)
                                else
                                    confirmEvent(e.id, e.eventType)

                                if (e.data != null) {

                                    if (devMode)
                                        Log.d(tag, "Event Data - " + e.data)

                                    // During silence time the messages are dropped, but the events
                                    // above are still confirmed.
                                    if (!UtilFunctions.isSilenceTime(mCtx)) {
                                        if (devMode)
                                            Log.d(tag, "Silence time: NO")

                                        // The keys are removed from the event's own map, so the
                                        // same map object loses them too.
                                        val data = e.data
                                        val title = data["gm:msg:title"]
                                        val body = data["gm:msg:body"]
                                        val imageUrl = data["gm:msg:image_url"]
                                        // Message keys are removed so that SolbedexActionData
                                        // carries only the remaining custom keys. It is broadcast
                                        // only when such keys remain.
                                        data.remove("gm:msg:title")
                                        data.remove("gm:msg:body")
                                        data.remove("gm:msg:image_url")

                                        val ba = SolbedexActionBasic(title, body, imageUrl)
                                        val da = SolbedexActionData(data)

                                        if (data.size > 0) {
                                            val intent = Intent()
                                            intent.action = "SolbedexActionData"
                                            intent.putExtra("SolbedexActionDataContent", da)
                                            broadcastToApp(intent)
                                        }

                                        // The basic action needs both a title and a body. The
                                        // image URL may be null.
                                        if (title != null && body != null) {
                                            val intent = Intent()
                                            intent.action = "SolbedexActionBasic"
                                            intent.putExtra("SolbedexActionBasicContent", ba)
                                            broadcastToApp(intent)
                                        }
                                    } else {
                                        if (devMode)
                                            Log.d(tag, "Silence time: YES (ignoring messages)")
                                    }
                                }
                            }
                        }

                        sent = true
                    } else {
                        ErrorReporter.reportError(
                            mCtx,
                            retrofit,
                            NullPointerException("responce.body is null"),
                            HashMap<String, String>()
                        )
                        sent = false
                    }
                } else {
                    sent = false
                }
            } catch (e:Exception){
                if (devMode)
                    Log.d(tag, "No internet connection!")
                sent = false
            }

        }.join()

        wakeLock.release()

        return sent
    }


    /**
     * Finds the first fence with the given id, updates its entered state for exit, dwell and
     * entry, and broadcasts the event with the fence name. It then deactivates the fence's events
     * of that type. An unknown type changes no state and sends no broadcast, but still deactivates
     * events of that type.
     */
    private fun confirmEvent(id: Long, etype: String) {
        // Without loaded fences there is nothing to confirm, so the server event is dropped.
        val fences = SolbedexDataManager.getInstance().fences ?: return

        for (fence in fences) {
            if (fence.id == id) {
                when (etype) {
                    "exit" -> {
                        fence.isEntered = false
                        val intent = Intent()
                        intent.action = "SolbedexEventExit"
                        intent.putExtra("SolbedexLocationName", fence.name)
                        broadcastToApp(intent)
                    }
                    "dwell" -> {
                        // A dwell also counts as being inside, so it sets isEntered as an entry
                        // would.
                        fence.markDwelled()
                        fence.isEntered = true
                        val intent = Intent()
                        intent.action = "SolbedexEventDwell"
                        intent.putExtra("SolbedexLocationName", fence.name)
                        broadcastToApp(intent)
                    }
                    "entry" -> {
                        fence.isEntered = true
                        val intent = Intent()
                        intent.action = "SolbedexEventEnter"
                        intent.putExtra("SolbedexLocationName", fence.name)
                        broadcastToApp(intent)
                    }
                    "crossing" -> {
                        val intent = Intent()
                        intent.action = "SolbedexEventCross"
                        intent.putExtra("SolbedexLocationName", fence.name)
                        broadcastToApp(intent)
                    }
                }

                confirmEventType(fence, etype)
                return
            }
        }
    }

    /**
     * Matches a fence only when the id, the beacon type and the proximity level all agree, so
     * fences that share an id with different proximities stay separate. The broadcast name carries
     * the proximity in brackets. A crossing type is not handled, and with no match nothing
     * changes.
     */
    private fun confirmEvent(id: Long, etype: String, proximity: String) {
        val fences = SolbedexDataManager.getInstance().fences ?: return

        for (fence in fences) {
            if (fence.id == id) {
                if (fence.type == "beacon") {
                    val beaconFence = fence as SolbedexBeaconFence
                    if (beaconFence.proximity == proximity) {
                        when (etype) {
                            "exit" -> {
                                beaconFence.isEntered = false
                                val intent = Intent()
                                intent.action = "SolbedexEventExit"
                                intent.putExtra("SolbedexLocationName", fence.name + "(" + beaconFence.proximity + ")")
                                broadcastToApp(intent)
                            }
                            "dwell" -> {
                                beaconFence.markDwelled()
                                beaconFence.isEntered = true
                                val intent = Intent()
                                intent.action = "SolbedexEventDwell"
                                intent.putExtra("SolbedexLocationName", fence.name + "(" + beaconFence.proximity + ")")
                                broadcastToApp(intent)
                            }
                            "entry" -> {
                                beaconFence.isEntered = true
                                val intent = Intent()
                                intent.action = "SolbedexEventEnter"
                                intent.putExtra("SolbedexLocationName", fence.name + "(" + beaconFence.proximity + ")")
                                broadcastToApp(intent)
                            }
                        }

                        confirmEventType(fence, etype)
                        return
                    }
                }
            }
        }
    }

    /**
     * Deactivates every event of that type on the fence. Once all its events are inactive,
     * handleFences skips the fence.
     */
    private fun confirmEventType(fence: SolbedexFence, type: String) {
        for (event in fence.events) {
            if (event.type == type) {
                event.isActive = false
            }
        }
    }

    /**
     * Returns the haversine distance in metres from the nearest point of shape1 to shape2's
     * coordinate, negated when shape2 lies inside shape1. A null shape is reported and yields
     * Double.MAX_VALUE, which callers treat as far away.
     */
    private fun calculateDistance(shape1: Geometry?, shape2: Geometry?): Double {
        var distance = Double.MAX_VALUE
        var inside = false

        if (shape1 != null && shape2 != null) {
            val coordinates1 = shape1.coordinates

            for (i in coordinates1.indices) {
                // Coordinates outside ±180 are shifted by 360 before measuring, so an x of 190
                // becomes -170.
                if (coordinates1[i].x > 180) coordinates1[i].x = coordinates1[i].x - 360
                if (coordinates1[i].y > 180) coordinates1[i].y = coordinates1[i].y - 360
                if (coordinates1[i].x < -180) coordinates1[i].x = coordinates1[i].x + 360
                if (coordinates1[i].y < -180) coordinates1[i].y = coordinates1[i].y + 360
            }

            // The first nearest point lies on shape1, the fence. For a fix inside a polygon it can
            // be the fix itself, so the magnitude can be zero.
            val points = GeometryUtils.nearestPoints(shape1, shape2)
            val point1 = points[0]
            // In handleFences, shape2 is the single-point fix, so its coordinate is the device
            // position.
            val point2 = shape2.coordinate
            inside = GeometryUtils.isInside(shape1, shape2)
            // haversine:
            val lat1 = point1.y
            val lat2 = point2.y
            val lon1 = point1.x
            val lon2 = point2.x
            // Degree differences are converted to radians. A latitude change of 0.001° gives c of
            // about 1.745e-5, times 6378137, which is about 111 m.
            val dLat = (lat2 - lat1) * (Math.PI / 180)
            val dLon = (lon2 - lon1) * (Math.PI / 180)
            val a = Math.pow(Math.sin(dLat / 2), 2.0) +
                    Math.cos(lat1 * (Math.PI / 180)) * Math.cos(lat2 * (Math.PI / 180)) *
                    Math.pow(Math.sin(dLon / 2), 2.0)

            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
            distance = earthRadius * c // m
            // A point inside the zone is reported as a negative distance. Callers treat any value
            // <= 0 as inside the zone.
            if (inside) distance = (-distance)
        } else {
            val reportParams = hashMapOf<String, String>()
            if (shape1 == null) reportParams["geometry1"] = "null"
            if (shape2 == null) reportParams["geometry2"] = "null"
            ErrorReporter.reportError(
                mCtx,
                retrofit,
                NullPointerException("Calculating distance returned an error"),
                reportParams
            )
        }

        return distance
    }

    /**
     * Splits the geometry into its component geometries and turns each into a list of Locations,
     * with consecutive repeated points removed and the component's index kept. A null geometry
     * gives an empty list.
     */
    fun getLocationPointsForView(location_shape: Geometry?): List<SolbedexGeometryItem> {
        val geometryItems = ArrayList<SolbedexGeometryItem>()

        if (location_shape != null) {
            val count = location_shape.numGeometries

            for (index in 0 until count) {
                val points = ArrayList<Location>()
                val geo = location_shape.getGeometryN(index)
                val coordinates = CoordinateArrays.removeRepeatedPoints(geo.coordinates)

                for (coordinate in coordinates) {
                    // The provider string is the "lat,lon" text of the point. Latitude and
                    // longitude are then set from y and x.
                    val l = Location(coordinate.y.toString() + "," + coordinate.x)
                    l.latitude = coordinate.y
                    l.longitude = coordinate.x
                    points.add(l)
                }

                val i = SolbedexGeometryItem(index, points)
                geometryItems.add(i)
            }
        }

        return geometryItems
    }

    private fun crossingLines(path1: Geometry, path2: Geometry): Boolean {
        // JTS intersects is also true when the shapes only touch, so a path ending on the line
        // counts as a crossing.
        return path1.intersects(path2)
    }

    /**
     * Ranks immediate 0, near 1, far 2 and unknown 3. A beacon at near (1) satisfies a fence at
     * far (2), but far does not satisfy near. An unrecognised string makes the !! throw
     * NullPointerException.
     */
    private fun proximityLessOrEquals(beaconProximity: String, beaconFenceProximity: String): Boolean {
        val proximity = hashMapOf(
            Pair("immediate", 0),
            Pair("near", 1),
            Pair("far", 2),
            Pair("unknown", 3)
        )

        val o1 = proximity[beaconProximity]!!
        val o2 = proximity[beaconFenceProximity]!!

        return o1 <= o2
    }

    /**
     * Runs once per accepted fix. It updates the average speed, derives the interval as half the
     * time needed to reach the nearest fence, caps it by the dwell and cooldown times, and clamps
     * it to 5 to 600 s. It then picks the GPS priority from the distance to the fence and the fix
     * accuracy. A move of more than 2500 m forces a fence refresh.
     */
    private fun calculateIntervalAndAccuracy() {
        if (locationUpdated) {
            locationUpdated = false
            val start = SolbedexDataManager.getInstance().initLocation
            val end = SolbedexDataManager.getInstance().currentLocation
            val distance = start.distanceTo(end)// METERS
            val speed = end.speed
            val accuracy = end.accuracy

            if (devMode)
                Log.d(tag, "Speed         = " + speed + "m/s")

            // Each reading gets equal weight with the old average. From 28 with a speed of 0, the
            // average becomes 14.0001 and then about 7, and it is floored at 0.5.
            averageSpeed = (averageSpeed + speed) / 2f + speedEpsilon
            if (averageSpeed < minAverageSpeed)
                averageSpeed = minAverageSpeed

            if (devMode)
                Log.d(tag, "Avr Speed     = " + averageSpeed + "m/s")

            // The negated comparisons also catch NaN, for which both comparisons are false, and
            // positive infinity, which is not at most Float.MAX_VALUE.
            if (!(averageSpeed > 0) || !(averageSpeed <= Float.MAX_VALUE)) {
                val reportParams = hashMapOf<String, String>()

                reportParams["speed"] = speed.toString()
                reportParams["mAverageSpeed"] = averageSpeed.toString()

                ErrorReporter.reportError(
                    mCtx,
                    retrofit,
                    NullPointerException("Calculating avg speed returned an error"),
                    reportParams
                )

                averageSpeed = minAverageSpeed
            }

            if (devMode) {
                if (minDistance < Double.MAX_VALUE / 2)
                    Log.d(tag, "Min Dist      = " + minDistance + "m")
                else
                    Log.d(tag, "Min Dist      = N/A")
            }

            // For 300 m at 5 m/s: 60 s, halved to 30. For 75 m at 10 m/s: 7.5 truncates to 7, and
            // 3.5 rounds to 4, which is then raised to 5. With no fence measured, the huge
            // quotient saturates toInt and the clamp below brings it to 600.
            var interval = ((minDistance / averageSpeed).toInt() / 2f).roundToInt()

            if (devMode)
                Log.d(tag, "Interval(sp)  = $interval")

            // Calculate the pessimistic time the user will stay inside a dwell enabled fence
            val timeDW = getTimeBeforeDwell()
            // The fix is scheduled before a dwell can fire. A remaining time of 0 clamps to
            // minInterval below.
            if (interval > timeDW) interval = timeDW

            if (devMode)
                Log.d(tag, "Interval(dw)  = $interval")

            // Calculate the pessimistic time for the cooldown pass of the soonest triggered fence.
            val timeCD = getTimeBeforeCooldownPass()
            if (interval > timeCD) interval = timeCD

            if (devMode)
                Log.d(tag, "Interval(cd)  = $interval")

            // Clamping happens after both caps, so the result always lies between 5 and 600 s.
            if (interval > maxInterval) {
                if (devMode)
                    Log.d(tag, "Interval is too long. Set to MAX_INTERVAL = $maxInterval")

                interval = maxInterval
            }

            if (interval < minInterval) {
                if (devMode)
                    Log.d(tag, "Interval is too short. Set to MIN_INTERVAL = $minInterval")

                interval = minInterval
            }

            if (devMode)
                Log.d(tag, "GPS Accuracy      = " + accuracy + "m")

            var newAccuracyActualValue = 2

            // Within 50 m of a fence priority 2 is chosen. Once that mode is active, a fix worse
            // than 30 m drops to priority 1 without clearing the flag, and a later fix of 30 m or
            // better returns to 2.
            if (minDistance < highAccuracyDistance) {
                if (accuracy > accuracyThreshold && highAccuracyActive) {
                    if (devMode)
                        Log.d(tag, "Accuracy Mode     = BALANCED_POWER")

                    SolbedexPreferences.getInstance(mCtx).setGpsPriority(1)
                    newAccuracyActualValue = 1
                } else {
                    if (devMode)
                        Log.d(tag, "Accuracy Mode     = HIGH_ACCURACY")

                    SolbedexPreferences.getInstance(mCtx).setGpsPriority(2)
                    newAccuracyActualValue = 2
                    highAccuracyActive = true
                }
            } else {
                if (devMode)
                    Log.d(tag, "Accuracy Mode      = BALANCED_POWER")

                SolbedexPreferences.getInstance(mCtx).setGpsPriority(1)
                newAccuracyActualValue = 1
                highAccuracyActive = false
            }

            // After a move of more than 2500 m from the init location, it is cleared and the next
            // fix comes in 5 s, so that fix supplies a new init location and the fences are
            // fetched again.
            if (distance > moveThreshold) {
                SolbedexDataManager.getInstance().initLocation = null
                interval = minInterval
                if (devMode)
                    Log.d(tag, "Updating fences after ${minInterval}s")
            }

            // The local shadows the field, which only receives the final value here.
            this.interval = interval

            // The interval details are only broadcast in dev mode, for diagnostics in the host
            // app.
            if (devMode) {
                val intent = Intent()
                intent.action = NEW_INTERVAL
                intent.putExtra("interval", interval)
                intent.putExtra("avgspeed", averageSpeed)
                intent.putExtra("speed", speed)
                intent.putExtra("gpsaccuracy", accuracy)
                intent.putExtra("accuracy", newAccuracyActualValue)
                broadcastToApp(intent)
            }
        }
    }

    private fun getTimeBeforeCooldownPass(): Int {
        val fences = SolbedexDataManager.getInstance().fences
        var result = Int.MAX_VALUE

        if (fences != null) {
            for (fence in fences) {
                if (fence.events != null) {
                    for (event in fence.events) {
                        var tmp: Int

                        if (event.cooldownCurrent >= 0) {
                            // This is the time left on the soonest cooldown, floored at 0, plus a
                            // 5 s margin. For example, a cooldownPeriod of 300 with 280 elapsed
                            // gives 25 s. It stays Int.MAX_VALUE when no event has a cooldown
                            // running.
                            tmp = event.cooldownPeriod - event.cooldownCurrent
                            if (tmp < result) result = tmp
                        }
                    }
                }
            }
        }

        if (result < 0) result = 0
        if (result < Int.MAX_VALUE) result += 5

        return result
    }

    private fun getTimeBeforeDwell(): Int {
        val fences = SolbedexDataManager.getInstance().fences
        var result = Int.MAX_VALUE

        if (fences != null) {
            for (fence in fences) {
                var tmp: Int

                if (fence.isEntered && fence.events != null) {
                    for (event in fence.events) {
                        if (event.type == "dwell" && !event.isDwelled && event.isActive) {
                            // This is the time left before a dwell fires, taken over entered
                            // fences with active dwell events not yet dwelled. It is floored at 0, which
                            // then clamps the interval to 5 s.
                            tmp = event.dwellWindow - fence.dwellTime
                            if (tmp < result) result = tmp
                        }
                    }
                }
            }
        }

        if (result < 0) result = 0

        return result
    }
    // </ACTIONS>

    private fun startBeaconUpdate() {

        if (!beaconScanning) {
            beaconScanning = true
            beaconUpdatable = false

            if (devMode)
                Log.d(tag, "Starting beacon update")

            // From API 26 a service started from the background must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mCtx.startForegroundService(
                    Intent(
                        mCtx,
                        SolbedexBeaconManager::class.java
                    )
                )
            } else {
                mCtx.startService(Intent(mCtx, SolbedexBeaconManager::class.java))
            }

            SolbedexDataManager.getInstance().setScanning(true)
            val intent = Intent()
            intent.action = BEACON_SCAN
            intent.putExtra("scanning", true)
            broadcastToApp(intent)
        }
    }
    // </JOB SERVICE>

    // <BROADCAST RECEIVER>
    inner class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (devMode)
                Log.d(tag, "Received broadcast: $action")

            // A broadcast without an action is ignored.
            when (intent.action ?: return) {
                "BroadcastInitLocation" -> {
                    val initLocation = SolbedexDataManager.getInstance().initLocation
                    if (initLocation != null) {
                        if (devMode)
                            Log.d(
                                tag,
                                "------- New INIT location = " + initLocation.latitude + ", " + initLocation.longitude + " -------"
                            )

                        // On success, FencesCallback handles the reply. Offline, getFences retries
                        // on its own.
                        getFences(initLocation, searchRadius)
                    } else {
                        if (devMode)
                            Log.d(
                                tag,
                                "initLocation or currentLocation are null, waiting for next GPS update..."
                            )
                        setGPSUpdate(interval, 8)
                    }
                }

                "BroadcastCurrentLocation" -> {
                    val initLocation = SolbedexDataManager.getInstance().initLocation

                    val currentLocation = SolbedexDataManager.getInstance().currentLocation

                    // Both locations are needed, because fence handling and the interval
                    // calculation measure from the init location.
                    if (initLocation != null && currentLocation != null) {
                        val distance = currentLocation.distanceTo(initLocation) // METERS

                        if (devMode)
                            Log.d(
                                tag,
                                "------- New location = " + currentLocation.latitude + ", " + currentLocation.longitude + "; Distance from initial location = " + distance + "m -------"
                            )

                        // Set before the accuracy check, so the next accepted fix recomputes the
                        // interval even after rejected ones.
                        locationUpdated = true

                        // Check for accuracy, break if not
                        val accuracy = currentLocation.accuracy

                        // Accepted fixes have an accuracy radius under 200 m. A good fix resets
                        // both the delay and the counter, which sets the priority back to 1.
                        if (accuracy < maxAccuracy) {
                            resetBadAccuracyInterval()
                            resetAccuracyBadCounter()
                        }
                        else {
                            if (devMode)
                                Log.d(
                                    tag,
                                    "GPS accuracy is bad (${accuracy}m), waiting for next GPS update..."
                                )

                            increaseAccuracyBadCounter()
                            accuracyBadInterval = calculateBadAccuracyUpdateTime()
                            // Each bad fix moves the interval up one step. The first bad fix
                            // schedules 10 s, the next 20 s, and so on, stopping at 200 s.
                            setGPSUpdate(accuracyBadInterval, 9)
                            return
                        }

                        // Fence handling runs on the main thread one pass at a time, and suspends
                        // there while an observation and its retry are sent, so the receiver
                        // returns at once.
                        GlobalScope.launch(Dispatchers.Main) {
                            fencesLock.withLock { handleFences() }
                        }
                    } else {
                        if (devMode)
                            Log.d(
                                tag,
                                "initLocation or currentLocation are null, waiting for next GPS update..."
                            )
                        // The interval from the last calculation is reused while no location is
                        // available.
                        setGPSUpdate(interval, 10)
                    }
                }

                "BroadcastBeaconUpdate" -> {
                    if (devMode)
                        Log.d(tag, "------- New beacon update -------")

                    // The flag is set again, which releases any observation that was held back
                    // while beacon scanning began.
                    if (!beaconUpdatable) beaconUpdatable = true

                    // A pass only runs once fences have been loaded, since it has nothing to
                    // compare beacons against before that.
                    if (SolbedexDataManager.getInstance().fences != null) {
                        GlobalScope.launch(Dispatchers.Main) {
                            fencesLock.withLock { handleFences() }
                        }
                    }
                }

                // The new instance ID is sent only after registration has produced an install ID.
                // Otherwise registration carries it.
                NEW_INSTANCE_ID -> {
                    if (devMode)
                        Log.d(tag, "------- New instance id -------")

                    val instanceId = SolbedexPreferences.getInstance(mCtx).instanceId
                    Log.d(tag, "Instance ID: $instanceId")

                    val installId = SolbedexPreferences.getInstance(mCtx).installId
                    if (installId >= 0) {
                        updateInstanceId(instanceId, installId)
                    }
                }

                // External requests to refresh the fences go through the same path as
                // installDevice.
                UPDATE_FENCES -> {
                    if (devMode)
                        Log.d(tag, "------- Updating fences -------")

                    updateFences()
                }
            }
        }
    }
    // </BROADCAST RECEIVER>

    fun lockWorker() = GlobalScope.launch {
        repeat(lockMinutes){
            delay(60000)
        }
    }


    /**
     * Action strings for the broadcasts sent to the host app. NEW_INSTANCE_ID and UPDATE_FENCES
     * are also handled by ActionReceiver.
     */
    companion object {
        const val NEW_DISTANCE = "SOLBEDEX_NEW_DISTANCE"
        const val NEW_INTERVAL = "SOLBEDEX_NEW_INTERVAL"
        const val NEW_FENCE_LIST = "SOLBEDEX_NEW_FENCE_LIST"
        const val REPORT_SENT = "SOLBEDEX_REPORT_SENT"
        const val BEACON_SCAN = "SOLBEDEX_BEACON_SCAN"
        const val NEW_INSTANCE_ID = "SOLBEDEX_NEW_INSTANCE_ID"
        const val UPDATE_FENCES = "SOLBEDEX_UPDATE_FENCES"
    }

    /**
     * Written only by handleFences. It lets the end of a pass choose the activity-recognition
     * path.
     */
    var hasExitEvent = false

    // Cooldown
    var trigerEventTime: Int = 0
    /**
     * Seconds added to trigerEventTime per pass without an activity hand-off, up to the maximum of
     * 60. A slow device waits at least that long between fixes.
     */
    var trigerEventStep: Int = 20
    val trigerEventMaxTime: Int = 60
}
