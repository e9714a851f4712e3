/*
 * Stateless checks of network, GPS, Bluetooth and memory, plus the do-not-disturb hour test, whose
 * hours come from SolbedexPreferences.
 */
package com.solbedex.utils

import android.app.ActivityManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import com.solbedex.managers.SolbedexPreferences
import java.util.Calendar

/**
 * Checks of the device's state shared by the services and managers.
 */
object UtilFunctions {

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the value is null, which compares as false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isGpsEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider counts; network-based location being on does not make this true.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    @JvmStatic
    fun isBluetoothEnabled(context: Context): Boolean {
        // A device with no Bluetooth service or no adapter gives false.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        return manager?.adapter?.isEnabled == true
    }

    /**
     * @return the device's total memory in bytes
     */
    @JvmStatic
    fun totalMemorySize(context: Context): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        // Read from the system's MemoryInfo, filled by the call above.
        return memoryInfo.totalMem
    }

    /**
     * The do not disturb window runs from the start hour, included, to the stop hour, and may wrap
     * past midnight (23 to 5 by default), where the stop hour is included too.
     */
    @JvmStatic
    fun isSilenceTime(context: Context): Boolean {
        // Uses the device's current time zone.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val preferences = SolbedexPreferences.getInstance(context)
        val start = preferences.silenceStart
        val stop = preferences.silenceStop
        // Example with start 23 and stop 5: hours 3 and 5 are silent and hour 12 is not. With
        // start 9 and stop 17, hour 17 is not silent. When start equals stop the second branch can
        // never hold, so no hour is silent.
        return if (stop < start) !(hour < start && hour > stop) else hour >= start && hour < stop
    }
}
