/*
 * Cancels the earlier pending coroutine, then after the delay asks JobScheduler to run
 * GpsManagerSchedulerService immediately, storing the coroutine in updateJob so the next invoke
 * replaces it.
 */
package com.solbedex.services

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.solbedex.managers.job.GpsManagerSchedulerService
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ScheduleGpsJobAction(val service: SolbedexService, private val delaySeconds: Int) : () -> Unit {

    override fun invoke() {
        service.updateJob?.cancel()
        service.updateJob = GlobalScope.launch {
            // The multiplication is done in Long, so 5 seconds becomes 5000 ms.
            delay(delaySeconds * 1000L)
            val context = service.applicationContext
            // With the fixed id 21, scheduling again replaces any pending job with that id.
            val jobInfo = JobInfo.Builder(21, ComponentName(context, GpsManagerSchedulerService::class.java))
                    .setOverrideDeadline(0)
                    .build()

            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

            val resultCode = jobScheduler.schedule(jobInfo)
            if (service.devMode && resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.d("SolbedexGpsManagerSchedulerService", "Gps update job scheduled successfully!")
            }
        }
    }

}
