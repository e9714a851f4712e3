/*
 * Runs as a started Android Service that tracks the device against fences defined on the server:
 * geometric zones and Bluetooth beacon fences. On start it gets an install id from the API,
 * retrying every 30 s, and then arms a GPS alarm. Location broadcasts from the GPS side come back
 * through the receiver: a new init location triggers fetchFences, and a current location triggers
 * handleFences. handleFences measures the distance to every fence with active events, detects
 * entry, dwell and exit changes, starts or stops beacon scanning, and posts an observation when
 * something changed. The server's reply marks fences and deactivates the matching events, and
 * updateInterval then arms the next GPS alarm from speed, nearest fence distance, dwell time and
 * cooldowns. State is shared with the GPS and beacon components through the SolbedexDataManager
 * and SolbedexPreferences singletons.
 */
package com.solbedex.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.solbedex.api.ObservationBeacon;
import com.solbedex.api.ActionResponse;
import com.solbedex.api.ObservationLocation;
import com.solbedex.api.FenceEventResponse;
import com.solbedex.api.FenceResponse;
import com.solbedex.api.SolbedexApi;
import com.solbedex.api.InstallRequest;
import com.solbedex.api.InstallIdResponse;
import com.solbedex.api.ObservationRequest;
import com.solbedex.api.ObservationResponse;
import com.solbedex.utils.UtilFunctions;
import com.solbedex.classes.Beacon;
import com.solbedex.classes.SolbedexBeaconFence;
import com.solbedex.classes.SolbedexFence;
import com.solbedex.classes.FenceEvent;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexActionData;
import com.solbedex.classes.SolbedexError;
import com.solbedex.classes.GeometryUtils;
import com.solbedex.managers.ErrorReporter;
import com.solbedex.managers.SolbedexBeaconManager;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.SolbedexGPSManager;
import com.solbedex.managers.SolbedexPreferences;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Not bound, only started. All callbacks, including the receiver, the retry handler and Retrofit
 * callbacks, touch the same instance fields, while the fence array itself lives in
 * SolbedexDataManager.
 */
public class SolbedexService extends Service {

    /**
     * Always this service itself, assigned in onCreate before anything else reads it, including
     * the retry runnables and network callbacks.
     */
    private Context context;

    // The server address; the solbedex.baseUrl system property points it elsewhere.
    private final String apiBaseUrl = System.getProperty("solbedex.baseUrl", "https://api.solbedex.com");
    /**
     * Sent unchanged as the radius argument of the fence query in fetchFences.
     */
    private final int searchRadius = 10000;
    /**
     * Delay and period of the Timer that calls update on every loaded fence, so fences are updated
     * once per second.
     */
    private final int timerPeriodMs = 1000;
    /**
     * Wait in milliseconds before a failed install-id or fence request is tried again; retries
     * repeat without limit until success or onDestroy.
     */
    private final int retryDelayMs = 30000;
    /**
     * Lower and upper bounds in seconds for the GPS alarm delay. They are applied last in
     * updateInterval, so a dwell or cooldown remainder of 0 still yields 10 s.
     */
    private final int minIntervalSec = 10;
    private final int maxIntervalSec = 600;
    /**
     * A beacon fence whose geometry lies closer than this many metres (from calculateDistance)
     * turns beacon scanning on.
     */
    private final int beaconNearDistance = 150;
    /**
     * Starting value of averageSpeed in m/s. If the first fix reports speed 0, the average becomes
     * (28 + 0) / 2 + 0.0001 = 14.0001.
     */
    private final float initialSpeed = 28;
    /**
     * Floor for averageSpeed, which keeps the division in updateInterval finite. At 0.5 m/s and a
     * nearest fence 600 m away the speed-based interval is 600 / 0.5 / 2 = 600 s.
     */
    private final float minAverageSpeed = 0.5f;
    /**
     * Added after every averaging step, so the average never settles at exactly 0 even when every
     * fix reports speed 0.
     */
    private final float speedEpsilon = 0.0001f;
    /**
     * Earth radius in metres used by the haversine formula in calculateDistance, so all fence
     * distances come out in metres.
     */
    private final double earthRadius = 6378137;
    /**
     * When the nearest fence is closer than this many metres, updateInterval considers switching
     * the GPS priority to 2.
     */
    private final int highAccuracyDistance = 50;
    /**
     * Fix accuracy in metres above which, inside the high-accuracy distance, an already raised
     * priority drops back to 1.
     */
    private final int accuracyThreshold = 30;

    /**
     * Static, so it survives the instance. It makes repeated onStartCommand calls skip the whole
     * startup, and onDestroy resets it.
     */
    private static boolean isStarted = false;
    /**
     * Set by every current-location broadcast and cleared by updateInterval. Because of this the
     * interval is recomputed at most once per fix, although handleFences may run several times per
     * fix, for example after beacon updates.
     */
    private boolean needsSpeedUpdate = true;
    /**
     * True only while this service has started SolbedexBeaconManager, which makes start and stop
     * idempotent.
     */
    private boolean beaconScanning = false;
    /**
     * False from the moment a beacon scan is started until the first beacon update broadcast.
     * While false, handleFences detects transitions but sends no observation, so the first report
     * after starting a scan includes beacon results.
     */
    private boolean beaconIdle = true;
    /**
     * Read from the dev-mode preference once in onCreate. It gates logging, HTTP body logging and
     * every diagnostic broadcast.
     */
    private boolean debugMode = false;
    /**
     * Remembers that priority 2 was chosen. Inside 50 m, a fix worse than 30 m drops back to
     * priority 1 only when this flag is already set, and the flag is cleared only once the nearest
     * fence is 50 m or more away.
     */
    private boolean highAccuracyMode = false;

    /**
     * Metres to the closest fence that has active events, as computed by the last handleFences. It
     * stays Double.MAX_VALUE when none was measured. updateInterval reads it to size the next GPS
     * delay and to choose the accuracy mode.
     */
    private double minFenceDistance;
    /**
     * Running average updated once per fix by updateInterval.
     */
    private float averageSpeed = initialSpeed;

    /**
     * Assigned only in onStartCommand. cancelGpsUpdate catches any exception around its use, so an
     * onDestroy before a start only logs.
     */
    private AlarmManager alarmManager;
    /**
     * The one PendingIntent used for GPS alarms. Because scheduleGpsUpdate and cancelGpsUpdate
     * both use it, at most one GPS alarm is pending.
     */
    private PendingIntent gpsPendingIntent;
    /**
     * The Timer runs its task on its own thread, not on the main thread where the receiver runs.
     */
    private Timer timer;
    private TimerTask timerTask;
    // Failed requests are retried from here, after retryDelayMs, without holding any thread.
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads the app key from preferences again at each retry.
     */
    private final Runnable retryInstall = () -> fetchInstallId(SolbedexPreferences.getInstance(context).getAppKey());
    // A cleared init location is left to the next fix, whose new init location fetches the fences.
    private final Runnable retryFences = () -> {
        Location loc = SolbedexDataManager.getInstance().getInitLocation();
        if (loc != null) fetchFences(loc);
    };

    /**
     * Held for the whole body of handleFences. The observation callback, and with it that path's
     * updateInterval call, runs later, after the lock has been released.
     */
    private ReentrantLock fenceLock;
    /**
     * Built in onCreate. It is also handed to ErrorReporter, which receives it with every error
     * report.
     */
    public Retrofit mRetrofit;

    /**
     * Actions of the diagnostic broadcasts. They are sent only in debug mode and only to this
     * app's own package.
     */
    public static final String NEW_DISTANCE = "SOLBEDEX_NEW_DISTANCE";
    public static final String NEW_INTERVAL = "SOLBEDEX_NEW_INTERVAL";
    public static final String REPORT_SENT = "SOLBEDEX_REPORT_SENT";
    public static final String BEACON_SCAN = "SOLBEDEX_BEACON_SCAN";

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // Read once here, so a later change to the dev-mode preference takes effect only when the
        // service is created again.
        debugMode = SolbedexPreferences.getInstance(context).isDevMode();

        if (debugMode)
            Log.d("SolbedexService", "Create service");

        if (debugMode) Log.d("SolbedexService", "Dev Mode is ON");

        // Every creation starts at GPS priority 1, which the logs call balanced power;
        // updateInterval may later raise it to 2.
        SolbedexPreferences.getInstance(context).setGpsPriority(1);

        SolbedexDataManager.getInstance();

        // The alarm sends this broadcast to SolbedexGPSManager. FLAG_UPDATE_CURRENT keeps a single
        // PendingIntent, so cancel and set in scheduleGpsUpdate replace one pending alarm.
        Intent gpsIntent = new Intent(context, SolbedexGPSManager.class);
        gpsPendingIntent = PendingIntent.getBroadcast(context, 0, gpsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Without a level set the interceptor logs nothing; debug mode raises it to full request
        // and response bodies.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();

        if (debugMode) {
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }

        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .supportsTlsExtensions(true)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();

        // Both connect and read timeouts are 15 s. The client accepts modern TLS and cleartext
        // connection specs, so a plain http base URL given through the system property can also be
        // reached.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .connectionSpecs(Arrays.asList(
                        ConnectionSpec.MODERN_TLS,
                        ConnectionSpec.CLEARTEXT))
                .build();

        // The endpoint paths used below start with a slash, so Retrofit resolves them against the
        // root of this base URL's host.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        fenceLock = new ReentrantLock();

        // Reads the fence array from the data manager on every tick, so an array replaced by
        // fetchFences is picked up on the next second.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();

                if (fences != null) {
                    for (SolbedexFence fence : fences) {
                        fence.update();
                    }
                }
            }
        };

        // A new Timer each time the service is created; onDestroy cancels it.
        timer = new Timer();
        timer.schedule(timerTask, timerPeriodMs, timerPeriodMs);

        // These three actions arrive from the GPS and beacon components. The receiver is
        // unregistered in onDestroy, so it lives exactly as long as the service.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("BroadcastInitLocation");
        intentFilter.addAction("BroadcastCurrentLocation");
        intentFilter.addAction("BroadcastBeaconUpdate");

        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (debugMode) Log.d("SolbedexService", "Starting service...");

        // A second start does nothing but return. START_STICKY asks the system to recreate the
        // service if its process is killed.
        if (isStarted) return START_STICKY;

        isStarted = true;

        // Assigned before any path below can reach scheduleGpsUpdate, which calls set on it.
        alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        if (debugMode) Log.d("SolbedexService", "Android SDK Versions: " + Build.VERSION.SDK_INT);

        boolean gpsReady = true;

        // A disabled GPS provider is only reported through the callback; startup continues and
        // tracking is still scheduled.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsReady = false;
            if (SolbedexPreferences.getInstance(context).getServiceCallback() != null)
                SolbedexPreferences.getInstance(context).getServiceCallback().onError(
                        new SolbedexError(SolbedexError.ErrorType.GPS_ERROR, "GPS is not activated"));
        }

        if (!gpsReady && debugMode) Log.d("SolbedexService", "GPS is not activated!");

        // Bluetooth LE needs API 18 (JELLY_BEAN_MR2). Below that a BLE_ERROR is reported, but
        // fence tracking still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            boolean bluetoothReady = true;

            // BLE counts as ready only when the device has the LE feature and the adapter is
            // enabled; otherwise the callback gets a BLE_ERROR.
            if (!(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                    ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled())) {
                bluetoothReady = false;
                if (SolbedexPreferences.getInstance(context).getServiceCallback() != null)
                    SolbedexPreferences.getInstance(context).getServiceCallback().onError(
                            new SolbedexError(SolbedexError.ErrorType.BLE_ERROR, "BLE is not activated"));
            }

            if (!bluetoothReady && debugMode)
                Log.d("SolbedexService", "Bluetooth is not activated!");
        } else {
            if (debugMode) Log.d("SolbedexService", "Your phone is not compatible with Bluetooth LE");
            if (SolbedexPreferences.getInstance(context).getServiceCallback() != null)
                SolbedexPreferences.getInstance(context).getServiceCallback().onError(
                        new SolbedexError(SolbedexError.ErrorType.BLE_ERROR, "BLE is not supported"));
        }

        // With an empty app key nothing is started, no install id and no GPS alarm, until the
        // service is destroyed and started again.
        String appKey = SolbedexPreferences.getInstance(context).getAppKey();
        if (appKey.isEmpty()) {
            if (debugMode) Log.d("SolbedexService", "You haven't set your application key...");
        } else {
            // A negative install id means none is stored yet. Tracking then starts only from the
            // success path of fetchInstallId.
            if (SolbedexPreferences.getInstance(context).getInstallId() < 0) {
                if (debugMode) Log.d("SolbedexService", "Install ID is not set");
                fetchInstallId(appKey);
            } else {
                if (debugMode) Log.d("SolbedexService", "Install ID is set");
                startTracking();
            }
        }

        // onStarted fires even when no app key is set and tracking did not begin.
        if (SolbedexPreferences.getInstance(context).getServiceCallback() != null) {
            SolbedexPreferences.getInstance(context).getServiceCallback().onStarted();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (debugMode) Log.d("SolbedexService", "Stopping service...");

        // Stops all incoming triggers first: location broadcasts, the GPS alarm, beacon scanning,
        // the fence timer and pending retries. Network calls already in flight can still call back
        // afterwards.
        unregisterReceiver(broadcastReceiver);
        cancelGpsUpdate();
        stopBeaconUpdates();
        timer.cancel();
        retryHandler.removeCallbacksAndMessages(null);
        // A later start of the Service begins tracking again.
        isStarted = false;

        if (SolbedexPreferences.getInstance(context).getServiceCallback() != null) {
            SolbedexPreferences.getInstance(context).getServiceCallback().onStopped();
        }
    }

    /**
     * Only on API 19 (KITKAT) this schedules a one-shot restart of this service 1 s after the task
     * is removed. It uses an exact RTC alarm, which does not wake the device. Request code 2 keeps
     * it apart from the GPS PendingIntent, which uses code 0.
     */
    public void onTaskRemoved(Intent intent) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Intent restartServiceIntent = new Intent(this, this.getClass());
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 2, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis()+1000, restartServicePendingIntent);
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread, the same thread as
     * retryHandler.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // A new init location makes fenceLoad query fences around it; on success
                // fetchFences arms a GPS fix 1 s later.
                case "BroadcastInitLocation":
                    Location initLoc = SolbedexDataManager.getInstance().getInitLocation();

                    if (debugMode)
                        Log.d("SolbedexService", "------- New init location = " + initLoc.getLatitude() + ", " + initLoc.getLongitude() + " -------");

                    fetchFences(initLoc);


                    break;
                // The distance to the init location here is only logged. Setting needsSpeedUpdate
                // lets the handleFences call below recompute the GPS interval for this fix.
                case "BroadcastCurrentLocation":
                    Location loc = SolbedexDataManager.getInstance().getCurrentLocation();
                    initLoc = SolbedexDataManager.getInstance().getInitLocation();
                    float distance = loc.distanceTo(initLoc);

                    if (debugMode) Log.d("SolbedexService", "------- New location = " + loc.getLatitude()
                            + ", " + loc.getLongitude() + "; Distance = " + distance + "m -------");

                    needsSpeedUpdate = true;

                    handleFences();
                    break;
                // A beacon update releases the observation hold set when scanning started. Fences
                // are re-evaluated only once a fence list has been loaded.
                case "BroadcastBeaconUpdate":
                    if (debugMode) Log.d("SolbedexService", "------- New beacon update -------");

                    if (!beaconIdle) beaconIdle = true;

                    if (SolbedexDataManager.getInstance().getFences() != null) {
                        handleFences();
                    }
                    break;
            }
        }
    };

    /**
     * Cancels any pending GPS alarm first, so only the most recent schedule stands. RTC_WAKEUP
     * wakes the device at now plus interval seconds; from API 19 on, set may deliver the alarm
     * later than that.
     */
    public final void scheduleGpsUpdate(int interval) {
        cancelGpsUpdate();

        if (debugMode) Log.d("SolbedexService", "Starting GPS update after " + interval + " sec");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, interval);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), gpsPendingIntent);
    }

    /**
     * The catch covers alarmManager still being null when no start ran before onDestroy.
     */
    private void cancelGpsUpdate() {
        if (debugMode) Log.d("SolbedexService", "Cancelling GPS update");

        try {
            alarmManager.cancel(gpsPendingIntent);
        } catch (Exception ex) {
            if (debugMode) Log.d("SolbedexService", "Error cancelling GPS update");
        }
    }

    /**
     * Does nothing unless this service started the scan. It also sets beaconIdle to true, so
     * observations are no longer held back waiting for a beacon update.
     */
    private void stopBeaconUpdates() {
        if (beaconScanning) {
            beaconScanning = false;
            beaconIdle = true;

            if (debugMode) Log.d("SolbedexService", "Cancelling beacon update");

            Intent beaconIntent = new Intent(context, SolbedexBeaconManager.class);
            context.stopService(beaconIntent);
        }
    }

    /**
     * Only arms the first GPS fix 1 s from now; from then on the cycle is driven by location
     * broadcasts and updateInterval.
     */
    private void startTracking() {
        if (debugMode) Log.d("SolbedexService", "Initialising tracking services...");

        scheduleGpsUpdate(1);
    }

    /**
     * Posts the app key to /install. A response with a body stores the install id and starts
     * tracking. A response without a body (Retrofit leaves it null for unsuccessful HTTP codes) is
     * reported and retried in 30 s. A transport failure or missing network is retried without a
     * report.
     */
    private void fetchInstallId(String appKey) {
        if (debugMode) Log.d("SolbedexService", "Getting Install ID...");

        if (UtilFunctions.isNetworkAvailable(context)) {
            SolbedexApi client = mRetrofit.create(SolbedexApi.class);
            String url = "/install";
            InstallRequest request = new InstallRequest(appKey);

            Call<InstallIdResponse> call = client.getInstallId(url, request);
            call.enqueue(new Callback<InstallIdResponse>() {
                @Override
                public void onResponse(Call<InstallIdResponse> call, Response<InstallIdResponse> response) {
                    if (response.body() != null) {
                        InstallIdResponse resp = response.body();

                        if (debugMode) {
                            Log.d("SolbedexService", "Get Install ID succeeded!");
                            Log.d("SolbedexService", "" + resp.getInstallId());
                        }

                        SolbedexPreferences.getInstance(context).setInstallId(resp.getInstallId());

                        startTracking();
                    } else {
                        // The response is not successful
                        if (debugMode) Log.d("SolbedexService", "Wrong Install ID!");
                        ErrorReporter.reportError(context, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                        retryHandler.postDelayed(retryInstall, retryDelayMs);
                    }
                }

                @Override
                public void onFailure(Call<InstallIdResponse> call, Throwable t) {
                    // An error happened
                    if (debugMode) Log.d("SolbedexService", "Getting Install ID has failed!");
                    retryHandler.postDelayed(retryInstall, retryDelayMs);
                }
            });
        } else {
            if (debugMode) Log.d("SolbedexService", "No internet connection!");
            retryHandler.postDelayed(retryInstall, retryDelayMs);
        }
    }

    /**
     * Queries /install/location with the install id, the given latitude and longitude, and
     * searchRadius. Every returned fence that passes the filter becomes a SolbedexFence or
     * SolbedexBeaconFence with its events, and the whole list replaces the fences in the data
     * manager. Failures are retried after 30 s through retryFences.
     */
    private void fetchFences(Location value) {
        if (debugMode) Log.d("SolbedexService", "Getting SolbeDex fences...");

        if (UtilFunctions.isNetworkAvailable(context)) {
            SolbedexApi client = mRetrofit.create(SolbedexApi.class);

            String url = "/install/location";
            long installId = SolbedexPreferences.getInstance(context).getInstallId();
            double latitude = value.getLatitude();
            double longitude = value.getLongitude();

            Call<FenceResponse[]> call = client.getLocations(url, installId, latitude, longitude, searchRadius);
            call.enqueue(new Callback<FenceResponse[]>() {
                @Override
                public void onResponse(Call<FenceResponse[]> call, Response<FenceResponse[]> response) {
                    if (response.body() != null) {
                        if (debugMode) Log.d("SolbedexService", "Getting fences has succeeded!");

                        FenceResponse[] resp = response.body();

                        ArrayList<SolbedexFence> fenceArrayList = new ArrayList<>();

                        WKTReader reader = new WKTReader();
                        // The app's own UUID, against which the beacon UUID of each returned fence
                        // is compared.
                        String appUuid = SolbedexPreferences.getInstance(context).getUuid();

                        for (FenceResponse fenceResponse : resp) {
                            // A fence is kept only when it has at least one event and its UUID is
                            // either null or this app's UUID. For example, a point fence without a
                            // UUID is kept, while a beacon fence carrying another UUID is dropped.
                            if (fenceResponse.getEvents().length > 0 && (fenceResponse.getUuid() == null || fenceResponse.getUuid().equals(appUuid))) {
                                if (debugMode) {
                                    Log.d("SolbedexService", "-- " + fenceResponse.getName() + " --");

                                    Log.d("SolbedexService", "    Type:            " + fenceResponse.getType());
                                    if (fenceResponse.getType().equals("beacon")) {
                                        Log.d("SolbedexService", "    UUID:            " + fenceResponse.getUuid());
                                        Log.d("SolbedexService", "    Major:           " + fenceResponse.getMajor());
                                        Log.d("SolbedexService", "    Minor:           " + fenceResponse.getMinor());
                                        Log.d("SolbedexService", "    Proximity:       " + fenceResponse.getProximity());
                                    } else if (fenceResponse.getType().equals("point")) {
                                        Log.d("SolbedexService", "    Radius:          " + fenceResponse.getRadius());
                                    }

                                    Log.d("SolbedexService", "    Inside:          " + fenceResponse.getInside());
                                    Log.d("SolbedexService", "    Dwelled seconds: " + fenceResponse.getDwelledSeconds());
                                    Log.d("SolbedexService", "    Events:          " + fenceResponse.getEvents().length);
                                }

                                // Stays null when the server sends no WKT or the WKT does not
                                // parse. Such a fence is still added, but calculateDistance will
                                // return Double.MAX_VALUE for it on every pass.
                                Geometry location = null;

                                try {
                                    if (fenceResponse.getLocation() != null)
                                        location = reader.read(fenceResponse.getLocation());
                                } catch (ParseException e) {
                                    e.printStackTrace();

                                    Map<String, String> log = new HashMap<>();
                                    log.put("resp.location", String.valueOf(fenceResponse.getLocation()));

                                    ErrorReporter.reportError(context, mRetrofit, e, log);
                                }

                                List<FenceEvent> events = new ArrayList<>();

                                // The sixth argument is true when the server reports a negative
                                // cooldown_current. The seventh is true when the fence's dwelled
                                // seconds already reach the event's dwell window; for example, 120
                                // s against a 300 s window gives false.
                                for (FenceEventResponse eventResponse : fenceResponse.getEvents()) {
                                    FenceEvent event = new FenceEvent(eventResponse.getId(),
                                            eventResponse.getType(),
                                            eventResponse.getDwellWindow(),
                                            eventResponse.getCooldownPeriod(),
                                            eventResponse.getCooldownCurrent(),
                                            eventResponse.getCooldownCurrent() < 0,
                                            fenceResponse.getDwelledSeconds() >= eventResponse.getDwellWindow());

                                    events.add(event);

                                    Log.d("SolbedexService", "        - id(" + event.getId() + ") type(" + event.getType() + ") dwell_window("+ event.getDwellWindow() + ") cooldown_period("+ event.getCooldownPeriod() + ") cooldown_current("+ event.getCooldownCurrent() + ") active(" + event.isActive() + ")");
                                }

                                SolbedexFence newFence;
                                // Any type other than "beacon", such as "point", becomes a plain
                                // SolbedexFence. Only beacon fences carry UUID, major, minor and
                                // proximity.
                                if (!fenceResponse.getType().equals("beacon")) {
                                    newFence = new SolbedexFence(fenceResponse.getId(),
                                            fenceResponse.getName(),
                                            fenceResponse.getType(),
                                            location,
                                            fenceResponse.getRadius(),
                                            fenceResponse.getAttributes(),
                                            events,
                                            fenceResponse.getInside(),
                                            fenceResponse.getDwelledSeconds());
                                } else {
                                    newFence = new SolbedexBeaconFence(fenceResponse.getId(),
                                            fenceResponse.getName(),
                                            fenceResponse.getType(),
                                            location,
                                            fenceResponse.getRadius(),
                                            fenceResponse.getUuid(),
                                            fenceResponse.getMajor(),
                                            fenceResponse.getMinor(),
                                            fenceResponse.getProximity(),
                                            fenceResponse.getAttributes(),
                                            events,
                                            fenceResponse.getInside(),
                                            fenceResponse.getDwelledSeconds());
                                }

                                fenceArrayList.add(newFence);
                            } else {
                                if (debugMode) Log.d("SolbedexService", "There is no events for this location");
                            }
                        }

                        // The old array is replaced whole, so each fence's entered and dwell state
                        // starts from the inside and dwelled seconds the server sent.
                        SolbedexFence[] solbedexFences = fenceArrayList.toArray(new SolbedexFence[fenceArrayList.size()]);
                        SolbedexDataManager.getInstance().setFences(solbedexFences);

                        // A GPS fix 1 s later lets the fresh fences be evaluated against the
                        // device's current position.
                        scheduleGpsUpdate(1);
                    } else {
                        // The response is not successful
                        if (debugMode) Log.d("SolbedexService", "Getting fences has failed!");
                        retryHandler.postDelayed(retryFences, retryDelayMs);

                        ErrorReporter.reportError(context, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                    }
                }

                @Override
                public void onFailure(Call<FenceResponse[]> call, Throwable t) {
                    // An error happened
                    if (debugMode) Log.d("SolbedexService", "Getting fences has failed!");
                    retryHandler.postDelayed(retryFences, retryDelayMs);
                }
            });
        } else {
            if (debugMode) Log.d("SolbedexService", "No internet connection!");
            retryHandler.postDelayed(retryFences, retryDelayMs);
        }
    }

    /**
     * Runs at most once per fix. It averages speed, derives a delay in seconds from the nearest
     * fence distance, caps it by the remaining dwell and cooldown time, clamps it to 10 to 600 s,
     * chooses the GPS priority and arms the next alarm.
     */
    private void updateInterval() {
        if (needsSpeedUpdate) {
            needsSpeedUpdate = false;
            Location initLoc = SolbedexDataManager.getInstance().getInitLocation();
            Location loc = SolbedexDataManager.getInstance().getCurrentLocation();

            float distance = initLoc.distanceTo(loc);

            // calculate avarage speed
            float newSpeed = loc.getSpeed();
            float accuracy = loc.getAccuracy();

            if (debugMode) Log.d("SolbedexService", "Speed         = " + newSpeed + "m/s");

            // Halves the gap to each new speed. For example, an average of 28 and a fix speed of 2
            // give (28 + 2) / 2 + 0.0001 = 15.0001 m/s.
            averageSpeed = (averageSpeed + newSpeed) / 2.0f + speedEpsilon;
            if (averageSpeed < minAverageSpeed) {
                averageSpeed = minAverageSpeed;
            }

            if (debugMode) Log.d("SolbedexService", "Avr Speed     = " + averageSpeed + "m/s");

            // The negated range test is also true for NaN, because every comparison with NaN is
            // false, so a NaN or infinite average is reported and reset to 0.5.
            if (!(averageSpeed > 0 && averageSpeed <= Float.MAX_VALUE)) {
                Map<String, String> log = new HashMap<>();
                log.put("speed", String.valueOf(newSpeed));
                log.put("mAverageSpeed", String.valueOf(averageSpeed));

                ErrorReporter.reportError(context, mRetrofit, new NullPointerException("Calculate avg speed error"), log);

                averageSpeed = minAverageSpeed;
            }

            if (debugMode) {
                // Half of Double.MAX_VALUE is used as a cut-off to recognise the "no fence
                // measured" sentinel.
                if (minFenceDistance < Double.MAX_VALUE / 2) {
                    Log.d("SolbedexService", "Min Dist      = " + minFenceDistance + "m");
                } else {
                    Log.d("SolbedexService", "Min Dist      = N/A");
                }
            }

            // Half the time needed to reach the nearest fence at the average speed. For example,
            // 900 m at 15.0001 m/s gives 60 s, halved to 30. With the MAX_VALUE sentinel the float
            // cast yields infinity, Math.round gives Integer.MAX_VALUE, and the clamp below turns
            // that into 600.
            int interval = Math.round((float) (minFenceDistance / averageSpeed) / 2.0f);
            if (debugMode) Log.d("SolbedexService", "Interval(sp)  = " + interval);

            // A dwell remainder of 20 s would cut the 30 s above to 20. With no pending dwell
            // events the remainder is Integer.MAX_VALUE and changes nothing.
            int dwellInterval = getMinDwellRemaining();

            if (interval > dwellInterval) {
                interval = dwellInterval;
            }

            if (debugMode) Log.d("SolbedexService", "Interval(dw)  = " + interval);

            int cooldownInterval = getMinCooldownRemaining();

            if (interval > cooldownInterval) {
                interval = cooldownInterval;
            }

            if (debugMode) Log.d("SolbedexService", "Interval(cd)  = " + interval);

            // The clamps come after the dwell and cooldown caps, so even a remainder of 0 yields a
            // 10 s delay.
            if (interval > maxIntervalSec) {
                if (debugMode) Log.d("SolbedexService", "Interval is too big. Set to MAX_INTERVAL = " + maxIntervalSec);

                interval = maxIntervalSec;
            }

            if (interval < minIntervalSec) {
                if (debugMode) Log.d("SolbedexService", "Interval is too small. Set to MIN_INTERVAL = " + minIntervalSec);

                interval = minIntervalSec;
            }

            if (debugMode) Log.d("SolbedexService", "GPS Accuracy      = " + accuracy + "m");

            int mode;

            // Within 50 m of a fence, priority 2 is used unless priority 2 was already active and
            // this fix is worse than 30 m. For example, at 40 m from a fence, a 45 m fix switches
            // to priority 2 on first approach but drops to priority 1 on a later fix.
            if (minFenceDistance < highAccuracyDistance) {
                if (accuracy > accuracyThreshold && highAccuracyMode) {
                    if (debugMode) Log.d("SolbedexService", "Accuracy Mode     = BALANCED_POWER");

                    SolbedexPreferences.getInstance(context).setGpsPriority(1);
                    mode = 1;
                } else {
                    if (debugMode) Log.d("SolbedexService", "Accuracy Mode     = HIGH_ACCURACY");

                    SolbedexPreferences.getInstance(context).setGpsPriority(2);
                    mode = 2;
                    highAccuracyMode = true;
                }
            } else {
                if (debugMode) Log.d("SolbedexService", "Accuracy Mode      = BALANCED_POWER");

                SolbedexPreferences.getInstance(context).setGpsPriority(1);
                mode = 1;
                highAccuracyMode = false;
            }

            // Once the device is more than 1000 m from the init location, the init location is
            // cleared; retryFences skips its fetch while it stays null.
            if (distance > 1000) {
                SolbedexDataManager.getInstance().setInitLocation(null);
            }

            scheduleGpsUpdate(interval);

            if (debugMode) {
                Intent newInterval = new Intent();

                newInterval.setAction(NEW_INTERVAL);
                newInterval.putExtra("interval", interval);
                newInterval.putExtra("avgspeed", averageSpeed);
                newInterval.putExtra("speed", newSpeed);
                newInterval.putExtra("gpsaccuracy", accuracy);
                newInterval.putExtra("accuracy", mode);
                newInterval.setPackage(context.getPackageName());

                context.sendBroadcast(newInterval);
            }
        }
    }

    /**
     * Classifies each fence against the current fix, sets minFenceDistance, starts or stops beacon
     * scanning, and sends an observation when a change was found and no beacon scan is pending.
     * Every path ends in updateInterval, either directly or from the observation callback.
     */
    @SuppressWarnings("all")
    private void handleFences() {
        fenceLock.lock();

        try {
            Location loc = SolbedexDataManager.getInstance().getCurrentLocation();

            SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
            ArrayList<Beacon> arrayBeacon = SolbedexDataManager.getInstance().getBeacons();

            // Any entry, dwell or exit change detected below sets this to false, and only then is
            // an observation sent.
            boolean skipUpdate = true;

            minFenceDistance = Double.MAX_VALUE;

            if (debugMode) Log.d("SolbedexService", "Handling fences...");

            Geometry pGeom = null;

            WKTReader wktReader = new WKTReader();
            // WKT lists x before y, so longitude comes first and latitude second, matching the
            // fence geometries.
            String location = "POINT (" + loc.getLongitude() + " " + loc.getLatitude() + ")";

            try {
                pGeom = wktReader.read(location);
            } catch (ParseException e) {
                e.printStackTrace();

                Map<String, String> log = new HashMap<>();
                log.put("location_text", location);

                ErrorReporter.reportError(context, mRetrofit, e, log);
            }

            // Fences are evaluated only when the device point parsed and at least one fence is
            // loaded. Otherwise beacon scanning is stopped and the situation is reported.
            if (pGeom != null && fences != null && fences.length != 0) {
                double actualdistance;
                double finaldistance = Double.MAX_VALUE;
                boolean isInside = false;
                boolean hasBeaconsNearby = false;
                boolean hasActiveEvents;

                for (SolbedexFence fence : fences) {
                    if (debugMode) Log.d("SolbedexService", "Fence - " + fence.getName());

                    if (debugMode) Log.d("SolbedexService", "    States:");
                    if (debugMode)
                        Log.d("SolbedexService", "        Entered - " + fence.isEntered());

                    // A fence with no active event is skipped entirely. It counts neither for
                    // minFenceDistance nor for beacon scanning.
                    hasActiveEvents = false;

                    for (final FenceEvent event: fence.getEvents()) {
                        if (debugMode)
                            Log.d("SolbedexService", "        Event - id(" + event.getId() + ") type(" + event.getType() + ") active(" + event.isActive() + ")");

                        if (event.isActive())
                            hasActiveEvents = true;
                    }

                    if (!hasActiveEvents) {
                        Log.d("SolbedexService", "There are no active events for this fence! Skipping it...");
                    } else {
                        // In metres, and negative when GeometryUtils finds the device inside the
                        // fence geometry.
                        actualdistance = calculateDistance(fence.getLocation(), pGeom);

                        if (fence.getType().equals("beacon")) {
                            SolbedexBeaconFence beaconFence = (SolbedexBeaconFence) fence;
                            if (debugMode)
                                Log.d("SolbedexService", "        Proximity: " + beaconFence.getProximity());

                            // The decision to scan uses the geometric distance to the beacon
                            // fence, not any beacon signal.
                            if (actualdistance < beaconNearDistance) {
                                hasBeaconsNearby = true;
                            }

                            // Beacons are matched on major and minor only, without comparing UUID,
                            // and the first match wins.
                            Beacon matchedBeacon = null;
                            if(arrayBeacon != null){
                                for (Beacon beacon: arrayBeacon) {
                                    if (beaconFence.getMajor() == beacon.getMajor() && beaconFence.getMinor() == beacon.getMinor()) {
                                        matchedBeacon = beacon;
                                        break;
                                    }
                                }
                            }

                            if (matchedBeacon != null) {
                                String current = matchedBeacon.getProximity();
                                String required = beaconFence.getProximity();

                                // Lower means closer. For a required "near" (1), a beacon seen as
                                // "immediate" (0) or "near" meets it, while one seen as "far" (2)
                                // does not.
                                Map<String, Integer> levels = new HashMap<>();
                                levels.put("immediate", 0);
                                levels.put("near", 1);
                                levels.put("far", 2);
                                levels.put("unknown", 3);

                                // the beacon counts as reached when it is at least as close as required
                                boolean proximityMet = levels.get(current) <= levels.get(required);

                                if (proximityMet) {
                                    isInside = true;

                                    if (!beaconFence.isEntered()) {
                                        skipUpdate = false;

                                        if (debugMode)
                                            Log.d("SolbedexService", "====== Triggered event: Entered " + fence.getName() + "(" + beaconFence.getProximity() + ") ======");
                                    }

                                    if (beaconFence.isDwellActive()) {
                                        skipUpdate = false;

                                        if (debugMode)
                                            Log.d("SolbedexService", "====== Triggered event: Dwelled " + fence.getName() + "(" + beaconFence.getProximity() + ") ======");
                                    }
                                } else {
                                    if (beaconFence.isEntered()) {
                                        skipUpdate = false;

                                        if (debugMode)
                                            Log.d("SolbedexService", "====== Triggered event: Exited " + fence.getName() + "(" + beaconFence.getProximity() + ") ======");
                                    }
                                }
                            } else {
                                // A beacon fence counted as entered whose beacon is no longer seen
                                // at all is treated as an exit.
                                if (beaconFence.isEntered()) {
                                    skipUpdate = false;

                                    if (debugMode)
                                        Log.d("SolbedexService", "====== Triggered event: Exited " + fence.getName() + "(" + beaconFence.getProximity() + ") ======");
                                }
                            }
                        } else {
                            // For point fences the radius is subtracted, turning the distance to
                            // the centre into a distance to the edge. For example, 80 m to the
                            // centre with a 100 m radius gives -20, which means inside.
                            if (fence.getType().equals("point")) {
                                actualdistance -= fence.getRadius();
                            }

                            if (debugMode) Log.d("SolbedexService", "Distance to " + fence.getName() + " zone = " + actualdistance);

                            if (actualdistance <= 0) {
                                isInside = true;

                                if (!fence.isEntered()) {
                                    skipUpdate = false;

                                    if (debugMode) Log.d("SolbedexService", "====== Triggered event: Entered " + fence.getName() + " ======");
                                }

                                if (fence.isDwellActive()) {
                                    skipUpdate = false;

                                    if (debugMode) Log.d("SolbedexService", "====== Triggered event: Dwelled " + fence.getName() + " ======");
                                }

                                // Inside, the absolute value is kept, so minFenceDistance measures
                                // how far the edge is. In the example above, -20 becomes 20.
                                actualdistance = Math.abs(actualdistance);
                            } else {
                                if (fence.isEntered()) {
                                    skipUpdate = false;

                                    if (debugMode) Log.d("SolbedexService", "====== Triggered event: Exited " + fence.getName() + " ======");
                                }
                            }
                        }

                        // Beacon fences also contribute, using their unadjusted geometric
                        // distance.
                        if (actualdistance < finaldistance) finaldistance = actualdistance;
                    }
                }

                // Remains Double.MAX_VALUE when every fence was skipped or had no geometry.
                minFenceDistance = finaldistance;

                if (debugMode) {
                    Intent newDistance = new Intent();

                    newDistance.setAction(NEW_DISTANCE);
                    newDistance.putExtra("distance", minFenceDistance < Double.MAX_VALUE / 2 ? String.valueOf(Math.round(minFenceDistance)) : "N/A");
                    newDistance.putExtra("inside", isInside);
                    newDistance.setPackage(context.getPackageName());

                    context.sendBroadcast(newDistance);
                }

                // The beacon service is started once and keeps running until no active beacon
                // fence lies within 150 m.
                if (hasBeaconsNearby) {
                    if (!beaconScanning) {
                        beaconScanning = true;
                        beaconIdle = false;

                        if (debugMode) Log.d("SolbedexService", "Starting beacon update");

                        Intent beaconIntent = new Intent(context, SolbedexBeaconManager.class);
                        context.startService(beaconIntent);
                    }

                    if (debugMode) {
                        Intent scanEvent = new Intent();

                        scanEvent.setAction(BEACON_SCAN);
                        scanEvent.putExtra("scanning", true);
                        scanEvent.setPackage(context.getPackageName());

                        context.sendBroadcast(scanEvent);
                    }
                } else {
                    stopBeaconUpdates();

                    if (debugMode) {
                        Intent scanEvent = new Intent();

                        scanEvent.setAction(BEACON_SCAN);
                        scanEvent.putExtra("scanning", false);
                        scanEvent.setPackage(context.getPackageName());

                        context.sendBroadcast(scanEvent);
                    }
                }

                // beaconIdle holds the report back only between starting a scan and the first
                // beacon update; that update triggers handleFences again, and the report then
                // includes the beacons seen.
                if (!skipUpdate && beaconIdle) {
                    final ArrayList<ObservationBeacon> beaconList = new ArrayList<>();

                    if (debugMode) Log.d("SolbedexService", "Location: " + loc.getLatitude() + ", " + loc.getLongitude());

                    // The observation carries the fix position and accuracy, every beacon
                    // currently in the data manager, the tags from preferences and the install id.
                    ObservationLocation deviceLocation = new ObservationLocation(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());

                    if (arrayBeacon != null) {
                        for (Beacon beacon : arrayBeacon) {
                            if (debugMode)
                                Log.d("SolbedexService", "Beacon: " + beacon.getUuid() + " - Major: " + beacon.getMajor() + " - Minor: " + beacon.getMinor() + " - Proximity: " + beacon.getProximity());

                            beaconList.add(new ObservationBeacon(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), beacon.getProximity()));
                        }
                    }

                    Map<String, String> customData = SolbedexPreferences.getInstance(context).getTags();
                    ObservationBeacon[] beacons = beaconList.toArray(new ObservationBeacon[beaconList.size()]);

                    if (debugMode) Log.d("SolbedexService", "Sending to server...");

                    if (UtilFunctions.isNetworkAvailable(context) && mRetrofit != null) {
                        SolbedexApi client = mRetrofit.create(SolbedexApi.class);
                        String url = "/observation";
                        ObservationRequest request = new ObservationRequest(deviceLocation, beacons, customData, SolbedexPreferences.getInstance(context).getInstallId());

                        Call<ObservationResponse> call = client.sendObservation(url, request);
                        // onResponse runs for any HTTP reply, so REPORT_SENT is broadcast even
                        // when the body is null.
                        call.enqueue(new Callback<ObservationResponse>() {
                            @Override
                            public void onResponse(Call<ObservationResponse> call, Response<ObservationResponse> response) {
                                if (debugMode) Log.d("SolbedexService", "Observation was sent successfully!");

                                if (debugMode) {
                                    Intent reportSent = new Intent();
                                    reportSent.setAction(REPORT_SENT);
                                    reportSent.setPackage(context.getPackageName());
                                    context.sendBroadcast(reportSent);
                                }

                                if (response.body() != null) {
                                    ObservationResponse resp = response.body();

                                    if (debugMode) Log.d("SolbedexService", "" + resp.getId());

                                    if (debugMode) Log.d("SolbedexService", "" + resp.getEvents());

                                    if (resp.getEvents() != null) {
                                        for (ActionResponse action : resp.getEvents()) {
                                            // An action that carries a proximity is applied to the
                                            // beacon fence with that proximity; all other actions
                                            // are applied by fence id.
                                            if (action.getProximity() != null) {
                                                handleBeaconEvent(action.getId(), action.getEventType(), action.getProximity());
                                            } else {
                                                handleFenceEvent(action.getId(), action.getEventType());
                                            }

                                            if (action.getData() != null) {
                                                if (debugMode) Log.d("SolbedexService", "" + action.getData());

                                                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                                int silenceStart = SolbedexPreferences.getInstance(context).getSilenceStart();
                                                int silenceFinish = SolbedexPreferences.getInstance(context).getSilenceStop();

                                                boolean isSilenceTime;
                                                // When stop is before start, the window wraps past
                                                // midnight. For example, start 22 and stop 7 give
                                                // silence from 22 through 7 inclusive: hour 23 and
                                                // hour 7 are silent, hour 12 is not. When start and
                                                // stop are equal, no hour is ever silent.
                                                if (silenceFinish < silenceStart) {
                                                    isSilenceTime = !(currentHour < silenceStart && currentHour > silenceFinish);
                                                } else {
                                                    isSilenceTime = (currentHour >= silenceStart && currentHour < silenceFinish);
                                                }

                                                if (!isSilenceTime) {
                                                    if (debugMode) Log.d("SolbedexService", "Silence time: NO");

                                                    // The three message keys are removed from the
                                                    // action's own map. Whatever remains is broadcast as
                                                    // SolbedexActionData, and only if something remains.
                                                    Map<String, String> message = action.getData();

                                                    String title = message.get("gm:msg:title");
                                                    String content = message.get("gm:msg:body");
                                                    String imageUrl = message.get("gm:msg:image_url");

                                                    message.remove("gm:msg:title");
                                                    message.remove("gm:msg:body");
                                                    message.remove("gm:msg:image_url");

                                                    SolbedexActionBasic solbedexActionBasic = new SolbedexActionBasic(title, content, imageUrl);
                                                    SolbedexActionData solbedexActionData = new SolbedexActionData(message);

                                                    if (message.size() > 0) {
                                                        Intent resultIntent = new Intent();

                                                        resultIntent.setAction("SolbedexActionData");
                                                        resultIntent.putExtra("SolbedexActionDataContent", solbedexActionData);
                                                        resultIntent.setPackage(context.getPackageName());

                                                        context.sendBroadcast(resultIntent);
                                                    }

                                                    // The basic message is broadcast only when both
                                                    // title and body are present; the image URL may be
                                                    // null.
                                                    if (title != null && content != null) {
                                                        Intent resultIntent = new Intent();

                                                        resultIntent.setAction("SolbedexActionBasic");
                                                        resultIntent.putExtra("SolbedexActionBasicContent", solbedexActionBasic);
                                                        resultIntent.setPackage(context.getPackageName());

                                                        context.sendBroadcast(resultIntent);
                                                    }
                                                } else {
                                                    if (debugMode) Log.d("SolbedexService", "Silence time: YES (ignoring messages)");
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    ErrorReporter.reportError(context, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                                }

                                // Called after the returned events were applied, so the dwell and
                                // cooldown caps see the updated events.
                                updateInterval();
                            }

                            @Override
                            public void onFailure(Call<ObservationResponse> call, Throwable t) {
                                if (debugMode) Log.d("SolbedexService", "Observation wasn't sent!");

                                updateInterval();
                            }
                        });
                        // Returning here skips the updateInterval at the end; the callback makes
                        // that call instead, after the lock is released.
                        return;
                    }

                    // Without a network the observation is dropped, not queued. Entered state only
                    // changes through handleFenceEvent or handleBeaconEvent, so the same change is
                    // detected again on the next fix.
                    if (debugMode) Log.d("SolbedexService", "No internet connection!");

                    updateInterval();
                    return;
                }
            } else {
                stopBeaconUpdates();

                if (debugMode) {
                    Intent scanEvent = new Intent();

                    scanEvent.setAction(BEACON_SCAN);
                    scanEvent.putExtra("scanning", false);
                    scanEvent.setPackage(context.getPackageName());

                    context.sendBroadcast(scanEvent);
                }

                Map<String, String> log = new HashMap<>();

                if (fences == null) {
                    log.put("fences", "null");
                } else {
                    log.put("fences.length", String.valueOf(fences.length));
                }

                if (pGeom == null) {
                    log.put("location_point", "null");
                }

                ErrorReporter.reportError(context, mRetrofit, new Exception("Handle fences error"), log);
            }

            // Reached when no observation was sent, either because nothing changed, a beacon
            // update is awaited, or the fences could not be evaluated.
            updateInterval();
        } finally {
            fenceLock.unlock();
        }
    }

    /**
     * Returns the great-circle distance in metres from the device point (geom2) to the point of
     * the fence geometry (geom1) nearest to it. The result is negated when GeometryUtils reports
     * the device inside the geometry. With either geometry null it returns Double.MAX_VALUE and
     * reports the error.
     */
    private double calculateDistance(Geometry geom1, Geometry geom2) {
        double distance = Double.MAX_VALUE;

        if (geom1 != null && geom2 != null) {
            // Each fence coordinate beyond ±180 is shifted by 360, so 190 becomes -170 before the
            // distance is measured.
            for (int i = 0; i < geom1.getCoordinates().length; i++) {
                if (geom1.getCoordinates()[i].x > 180) geom1.getCoordinates()[i].x -= 360;
                if (geom1.getCoordinates()[i].y > 180) geom1.getCoordinates()[i].y -= 360;
                if (geom1.getCoordinates()[i].x < -180) geom1.getCoordinates()[i].x += 360;
                if (geom1.getCoordinates()[i].y < -180) geom1.getCoordinates()[i].y += 360;
            }

            double dLat, dLon, lat1, dist;
            Coordinate coordinate1 = GeometryUtils.nearestPoints(geom1, geom2)[0];
            Coordinate coordinate2 = geom2.getCoordinate();

            boolean shouldReturnMinus = GeometryUtils.isInside(geom1, geom2);

            dLat = degreesToRadians(coordinate2.y - coordinate1.y);   // delta lat in radians
            dLon = degreesToRadians(coordinate2.x - coordinate1.x);   // delta lng in radians
            lat1 = degreesToRadians(coordinate1.y);
            double lat2 = degreesToRadians(coordinate2.y);

            // Haversine formula. For example, two points 0.001 degrees of latitude apart give c of
            // about 1.745e-5 radians, or roughly 111 m after multiplying by earthRadius.
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

            dist = earthRadius * c;

            distance = shouldReturnMinus ? -dist : dist;
        } else {
            Map<String, String> log = new HashMap<>();

            if (geom1 == null) {
                log.put("geometry1", "null");
            }
            if (geom2 == null) {
                log.put("geometry2", "null");
            }

            ErrorReporter.reportError(context, mRetrofit, new NullPointerException("Calculate distance error"), log);
        }

        return distance;
    }

    /**
     * Applies a server event to the first fence with this id. Entry and exit set the entered flag,
     * dwell marks the fence dwelled, and each case broadcasts the fence name to this app.
     * Afterwards every event of that type on the fence is deactivated, even when the type matched
     * no case.
     */
    final void handleFenceEvent(long fenceId, String eventType) {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();

        if (fences != null) {
            for (SolbedexFence fence : fences) {
                if (fence.getId() == fenceId) {
                    switch (eventType) {
                        case "entry":
                            fence.setEntered(true);
                            Intent eventEnter = new Intent();
                            eventEnter.setAction("SolbedexEventEnter");
                            eventEnter.putExtra("SolbedexLocationName", fence.getName());
                            eventEnter.setPackage(context.getPackageName());
                            context.sendBroadcast(eventEnter);
                            break;
                        case "exit":
                            fence.setEntered(false);
                            Intent eventExit = new Intent();
                            eventExit.setAction("SolbedexEventExit");
                            eventExit.putExtra("SolbedexLocationName", fence.getName());
                            eventExit.setPackage(context.getPackageName());
                            context.sendBroadcast(eventExit);
                            break;
                        case "dwell":
                            fence.markDwelled();
                            Intent eventDwell = new Intent();
                            eventDwell.setAction("SolbedexEventDwell");
                            eventDwell.putExtra("SolbedexLocationName", fence.getName());
                            eventDwell.setPackage(context.getPackageName());
                            context.sendBroadcast(eventDwell);
                            break;
                    }

                    deactivateEvents(fence, eventType);
                    break;
                }
            }
        }
    }

    /**
     * Like handleFenceEvent, but only for a beacon fence whose configured proximity equals the
     * event's. The broadcast name gets the proximity appended, for example "Lobby(near)". The
     * search continues past a fence with the same id but a different proximity.
     */
    final void handleBeaconEvent(long fenceId, String eventType, String proximity) {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();

        if (fences != null) {
            for (SolbedexFence fence : fences) {
                if (fence.getId() == fenceId && fence.getType().equals("beacon")) {
                    SolbedexBeaconFence beaconFence = (SolbedexBeaconFence) fence;
                    if (beaconFence.getProximity().equals(proximity)) {
                        switch (eventType) {
                            case "entry":
                                beaconFence.setEntered(true);
                                Intent eventEnter = new Intent();
                                eventEnter.setAction("SolbedexEventEnter");
                                eventEnter.putExtra("SolbedexLocationName", fence.getName() + "(" + beaconFence.getProximity() + ")");
                                eventEnter.setPackage(context.getPackageName());
                                context.sendBroadcast(eventEnter);
                                break;
                            case "exit":
                                beaconFence.setEntered(false);
                                Intent eventExit = new Intent();
                                eventExit.setAction("SolbedexEventExit");
                                eventExit.putExtra("SolbedexLocationName", fence.getName() + "(" + beaconFence.getProximity() + ")");
                                eventExit.setPackage(context.getPackageName());
                                context.sendBroadcast(eventExit);
                                break;
                            case "dwell":
                                beaconFence.markDwelled();
                                Intent eventDwell = new Intent();
                                eventDwell.setAction("SolbedexEventDwell");
                                eventDwell.putExtra("SolbedexLocationName", fence.getName() + "(" + beaconFence.getProximity() + ")");
                                eventDwell.setPackage(context.getPackageName());
                                context.sendBroadcast(eventDwell);
                                break;
                        }

                        deactivateEvents(fence, eventType);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Deactivated events stop a fence from counting in handleFences once all of its events are
     * inactive.
     */
    private static void deactivateEvents(SolbedexFence fence, String type) {
        for (FenceEvent event : fence.getEvents()) {
            if (event.getType().equals(type)) {
                event.setActive(false);
            }
        }
    }

    /**
     * Smallest number of seconds still needed to complete any dwell event not yet dwelled, across
     * all fences. For example, a 300 s window with 120 s dwelled leaves 180. The result is
     * Integer.MAX_VALUE when no such event exists, and negative remainders become 0.
     */
    private static int getMinDwellRemaining() {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();

        int minDwellRemaining = Integer.MAX_VALUE;

        if (fences != null) {
            for (SolbedexFence fence : fences) {
                if (fence.getEvents() != null) {
                    for (final FenceEvent event : fence.getEvents()) {
                        if (event.getType().equals("dwell") && !event.isDwelled()) {
                            int actual_dwell = event.getDwellWindow() - fence.getDwellTime();

                            if (actual_dwell < minDwellRemaining) {
                                minDwellRemaining = actual_dwell;
                            }
                        }
                    }
                }
            }
        }

        if (minDwellRemaining < 0) {
            minDwellRemaining = 0;
        }

        return minDwellRemaining;
    }

    /**
     * Smallest cooldown remainder in seconds across events whose current cooldown is 0 or more.
     * Five seconds are added as a margin: a period of 60 with 50 elapsed gives 10 + 5 = 15.
     * Integer.MAX_VALUE is returned unchanged when no cooldown is running.
     */
    private static int getMinCooldownRemaining() {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
        int minCooldown = Integer.MAX_VALUE;

        if (fences != null) {
            for (SolbedexFence fence : fences) {
                if (fence.getEvents() != null) {
                    for (final FenceEvent event : fence.getEvents()) {
                        if (event.getCooldownCurrent() >= 0) {
                            int actual_cooldown = event.getCooldownPeriod() - event.getCooldownCurrent();

                            if (actual_cooldown < minCooldown) {
                                minCooldown = actual_cooldown;
                            }
                        }
                    }
                }
            }
        }

        if (minCooldown < 0) {
            minCooldown = 0;
        }

        if (minCooldown < Integer.MAX_VALUE) {
            minCooldown = minCooldown + 5;
        }

        return minCooldown;
    }

    /**
     * Used only by the haversine computation in calculateDistance.
     */
    private static double degreesToRadians(double degrees) {
        return degrees * (Math.PI / 180.0);
    }
}
