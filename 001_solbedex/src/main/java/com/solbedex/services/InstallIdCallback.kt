/*
 * Fetches and stores the install ID, then starts tracking. A non-null body saves installId in
 * SolbedexPreferences and only then calls service.initTracking. A null body, which includes
 * non-2xx responses, is reported and retried. A transport failure is retried without a report.
 * Each retry calls service.getInstallID again with the same appKey and uuid after
 * service.getAttemptRetryInverval() seconds.
 */
package com.solbedex.services

import android.util.Log
import com.solbedex.api.InstallIdResponse
import com.solbedex.managers.ErrorReporter
import com.solbedex.managers.SolbedexPreferences
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * appKey and uuid are kept only so a retry can repeat the same request.
 */
class InstallIdCallback(private val service: SolbedexService, private val appKey : String, private val uuid : String) : Callback<InstallIdResponse> {

    override fun onResponse(call: Call<InstallIdResponse>, response: Response<InstallIdResponse>) {
        if (service.devMode) {
            Log.d(service.tag, "Response body:" + response)
            Log.d(service.tag, "Response.isSuccessful().:" + response.isSuccessful())
        }

        if (response.body() != null) {
            val installIdResponse = response.body()!!
            if (service.devMode) {
                Log.d(service.tag, "Getting Install ID has succeeded!")
                Log.d(service.tag, "${installIdResponse.installId}")
            }
            // Attempts are cleared before the id is saved.
            service.clearAttempts()
            val settings = SolbedexPreferences.getInstance(service.mCtx)
            settings.installId = installIdResponse.installId
            service.initTracking()
        } else {
            if (service.devMode) Log.d(service.tag, "Wrong Install ID!")
            val map = hashMapOf<String, String>()
            ErrorReporter.reportError(service.mCtx, service.retrofit, java.lang.NullPointerException("responce.body is null"), map)
            val timeout = service.getAttemptRetryInverval()
            if (service.devMode) Log.d(service.tag, "Getting Install ID after $timeout seconds")
            // With an interval of 10 this waits 10000 ms, then requests the ID again with the same
            // arguments.
            GlobalScope.async {
                delay((timeout * 1000).toLong())
                service.getInstallID(appKey, uuid)
            }
        }
    }

    /**
     * Unlike a null body, a network or conversion failure sends no error report.
     */
    override fun onFailure(call: Call<InstallIdResponse>, t: Throwable) {
        if (service.devMode) Log.d(service.tag, "Getting Install ID has failed!")
        val timeout = service.getAttemptRetryInverval()
        if (service.devMode) Log.d(service.tag, "Getting Install ID after $timeout seconds")
        GlobalScope.async {
            delay((timeout * 1000).toLong())
            service.getInstallID(appKey, uuid)
        }
    }
}
