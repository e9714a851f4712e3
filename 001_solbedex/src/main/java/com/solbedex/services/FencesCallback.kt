/*
 * Turns the server's answer to a fence request into the fence lists the SDK uses. When the body is
 * non-null, each server fence that has events and is unbound or bound to this install's uuid
 * becomes a SolbedexFence (a SolbedexBeaconFence for type "beacon") and a SolbedexFenceView. Both
 * lists replace the ones held by SolbedexDataManager, and the view list is broadcast. A null body
 * or a transport failure schedules another service.getFences call after
 * service.getAttemptRetryInverval() seconds.
 */
package com.solbedex.services

import android.content.Intent
import android.util.Log
import com.solbedex.classes.FenceEvent
import com.solbedex.classes.SolbedexBeaconFence
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.managers.ErrorReporter
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexPreferences
import com.solbedex.api.FenceResponse
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class FencesCallback(private val service: SolbedexService) : Callback<Array<FenceResponse>> {


    /**
     * Retrofit gives a null body for non-2xx responses too, so HTTP errors go to the retry branch,
     * not only empty payloads.
     */
    override fun onResponse(call: Call<Array<FenceResponse>>, response: Response<Array<FenceResponse>>) {
        if (response.body() != null) {
            if (service.devMode) Log.d(service.tag, "Getting fences has succeeded!")
            service.clearAttempts()

            val resp = response.body()
            val fences = mutableListOf<SolbedexFence>()
            // Kept as an ArrayList because putParcelableArrayListExtra below needs one.
            val fencesForView = ArrayList<SolbedexFenceView>()
            val reader = WKTReader()
            // This install's uuid: a fence whose uuid is set to any other value is skipped.
            val id = SolbedexPreferences.getInstance(service.mCtx).uuid
            resp?.let {
                for (r in resp) {
                    // Only fences with events that are not bound to another UUID
                    if (r.events.isNotEmpty() && (r.uuid == null || r.uuid == id)) {
                        if (service.devMode) {
                            Log.d(service.tag, "-- ${r.name} --")
                            Log.d(service.tag, "    Type:            ${r.type}")
                            if (r.type.equals("beacon")) {
                                Log.d(service.tag, "    UUID:            ${r.uuid}")
                                Log.d(service.tag, "    Major:           ${r.major}")
                                Log.d(service.tag, "    Minor:           ${r.minor}")
                                Log.d(service.tag, "    Proximity:       ${r.proximity}")

                            } else if (r.type.equals("point")) {
                                Log.d(service.tag, "    Radius:          ${r.radius}")
                            }

                            Log.d(service.tag, "    Inside:          ${r.inside}")
                            Log.d(service.tag, "    Dwelled seconds: ${r.dwelledSeconds}")
                            Log.d(service.tag, "    Events:          ${r.events.size}")
                        }

                        // Stays null when the fence has no location or its WKT cannot be parsed;
                        // the fence is still built and null is passed on to
                        // getLocationPointsForView.
                        var geometry: Geometry? = null
                        try {
                            r.location?.let {
                                geometry = reader.read(r.location)
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                            val map = hashMapOf<String, String>(
                                    "resp.location" to r.location.toString()
                            )
                            // The raw location string goes into the report so the bad WKT can be
                            // seen.
                            ErrorReporter.reportError(service.mCtx, service.retrofit, e, map)
                        }

                        val events = mutableListOf<FenceEvent>()
                        for (e in r.events) {
                            // The last two flags come from this fence's state: a negative
                            // cooldownCurrent gives true, and so does dwelledSeconds reaching the
                            // window, e.g. 30 dwelled against a window of 30 gives true, 29 gives
                            // false.
                            val newEvent = FenceEvent(e.id, e.type, e.dwellWindow, e.cooldownPeriod, e.cooldownCurrent, e.cooldownCurrent < 0, r.dwelledSeconds >= e.dwellWindow)
                            events.add(newEvent)

                            // Written even when devMode is off.
                            Log.d(service.tag, "        - id(${newEvent.id}) type(${newEvent.type}) dwell_window(${newEvent.dwellWindow}) cooldown_period(${newEvent.cooldownPeriod}) cooldown_current(${newEvent.cooldownCurrent}) active(${newEvent.isActive})")
                        }
                        val newFence: SolbedexFence
                        // Every type other than "beacon", including unknown ones, becomes a plain
                        // SolbedexFence.
                        if (r.type != "beacon") {
                            newFence = SolbedexFence(r.id, r.name, r.type, geometry, r.radius, r.attributes, events, r.inside, r.dwelledSeconds)
                        } else {
                            newFence = SolbedexBeaconFence(r.id, r.name, r.type, geometry, r.radius, r.uuid, r.major, r.minor, r.proximity, r.attributes, events, r.inside, r.dwelledSeconds)
                        }
                        fences.add(newFence)
                        // Beacon fences take their view radius from service.proximityDistance, not
                        // from the response.
                        val radius = if (r.type == "beacon") service.proximityDistance else r.radius
                        fencesForView.add(SolbedexFenceView(r.name, r.type, radius, service.getLocationPointsForView(geometry)))


                    } else {
                        if (service.devMode) Log.d(service.tag, "There is no events for this location")
                    }
                }
            }
            // Replaced even when every fence was filtered out, so an empty or fully filtered
            // response leaves both lists empty.
            SolbedexDataManager.getInstance().fences = fences.toTypedArray()
            SolbedexDataManager.getInstance().fenceViews = fencesForView

            val intent = Intent()
            // Receivers listen for this action string and read the list from the "fences" extra.
            intent.action = "SOLBEDEX_NEW_FENCE_LIST"
            intent.putParcelableArrayListExtra("fences", fencesForView)
            service.mCtx.sendBroadcast(intent)

            service.setGPSUpdate(1, 2)
            // Set only after the new lists are stored and broadcast.
            service.fenceUpdate = false

        } else {
            if (service.devMode) Log.d(service.tag, "Getting fences has failed!")
            // Seconds; the coroutine below multiplies by 1000 for delay.
            val timeout = service.getAttemptRetryInverval()
            if (service.devMode) Log.d(service.tag, "Getting fences after $timeout seconds")
            // Retries after timeout seconds (5 becomes 5000 ms). initLocation is read when the
            // delay ends, not when the failure happened; a cleared one is left to the next fix.
            GlobalScope.async {
                delay((timeout * 1000).toLong())
                val initLocation = SolbedexDataManager.getInstance().initLocation
                if (initLocation != null) service.getFences(initLocation, service.searchRadius)
            }

            val map = hashMapOf<String, String>()
            // Reported after the retry is scheduled; the map is empty because there is no body to
            // describe.
            ErrorReporter.reportError(service.mCtx, service.retrofit, java.lang.NullPointerException("responce.body is null"), map)
        }

    }

    /**
     * Transport or conversion failure: the same delayed retry as a null body, but no error report
     * is sent.
     */
    override fun onFailure(call: Call<Array<FenceResponse>>, t: Throwable) {
        if (service.devMode) Log.d(service.tag, "Getting fences has failed!")
        val timeout = service.getAttemptRetryInverval()
        if (service.devMode) Log.d(service.tag, "Getting fences after $timeout seconds")
        GlobalScope.async {
            delay((timeout * 1000).toLong())
            val initLocation = SolbedexDataManager.getInstance().initLocation
            if (initLocation != null) service.getFences(initLocation, service.searchRadius)
        }

    }
}
