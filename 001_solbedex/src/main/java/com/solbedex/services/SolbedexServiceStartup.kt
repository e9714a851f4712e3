package com.solbedex.services

import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.solbedex.managers.SolbedexPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Sets up networking and the broadcast receiver, runs the start-up work,
 * then schedules the worker and releases receivers, updates and timers.
 */
internal suspend fun SolbedexService.startService() {

    // Kept so it can be joined before the worker is enqueued.
    fencesJob = lockWorker()

    // Request and response bodies hold the device's location and ids: they are logged in dev mode
    // only.
    val loggingInterceptor = HttpLoggingInterceptor()
    if (SolbedexPreferences.getInstance(mCtx).isDevMode)
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

    val okHttpclient = OkHttpClient.Builder()
        .readTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(loggingInterceptor)
        .connectionSpecs(
            listOf(
                ConnectionSpec.MODERN_TLS,
                ConnectionSpec.CLEARTEXT
            )
        )
        .build()

    retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpclient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // The flag stops a second registration and is cleared only when the receiver is unregistered
    // below.
    if (!receiverRegistered) {
        receiver = ActionReceiver()

        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(applicationContext, receiver, IntentFilter().apply {
            addAction("BroadcastInitLocation")
            addAction("BroadcastCurrentLocation")
            addAction("BroadcastBeaconUpdate")
            addAction("SOLBEDEX_NEW_INSTANCE_ID")
            addAction("SOLBEDEX_UPDATE_FENCES")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    // Whatever ends the start-up work, the receiver, updates and timer are released below.
    try {
        checkRecognitionStatus()
        init()

        // Suspends until onStart has finished on the IO dispatcher.
        GlobalScope.async(Dispatchers.IO) {
            onStart()
        }.await()
        fencesJob?.join()

        // The next run starts one minute after enqueueing.
        val builder = OneTimeWorkRequest.Builder(SolbedexService::class.java)
            .addTag(SolbedexService::class.java.name)
            .setInitialDelay(1, TimeUnit.MINUTES).build();

        // A unique name with REPLACE leaves at most one pending request under "solbedex_worker".
        WorkManager
            .getInstance(applicationContext)
            .enqueueUniqueWork(
                "solbedex_worker",
                ExistingWorkPolicy.REPLACE,
                builder
            )
    } finally {
        // Runs after start-up and the worker scheduling, or once either has failed.
        if (receiverRegistered) {
            receiver?.let { applicationContext.unregisterReceiver(it) }
            receiverRegistered = false
        }

        cancelGPSUpdate()
        cancelBeaconUpdate()
        dwellTimer?.cancel()

        if (SolbedexPreferences.getInstance(mCtx).serviceCallback != null) {
            SolbedexPreferences.getInstance(mCtx).serviceCallback?.onStopped()
        }
    }
}
