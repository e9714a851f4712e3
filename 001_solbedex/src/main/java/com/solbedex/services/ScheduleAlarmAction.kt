/*
 * Calls the service's cancelGPSUpdate, then sets an RTC_WAKEUP alarm that sends its GPS update
 * intent the given seconds from now.
 */
package com.solbedex.services

import android.app.AlarmManager
import java.util.Calendar

internal class ScheduleAlarmAction(val service: SolbedexService, private val seconds: Int) : () -> Unit {

    override fun invoke() {
        service.cancelGPSUpdate()
        val cal = Calendar.getInstance()
        cal.add(Calendar.SECOND, seconds)
        service.alarmManager?.set(AlarmManager.RTC_WAKEUP, cal.timeInMillis, service.gpsUpdateIntent!!)
    }

}
