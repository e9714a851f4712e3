/*
 * Job run by JobScheduler that only hands work to SolbedexGPSManager through an explicit
 * broadcast.
 */
package com.solbedex.managers.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.solbedex.managers.SolbedexGPSManager;

/**
 * The scheduled GPS job: when it runs, it starts a location round of {@link SolbedexGPSManager}.
 */
public class GpsManagerSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        sendBroadcast(new Intent(this, SolbedexGPSManager.class));
        // Returns false because the work is done once the broadcast is sent, so the job ends
        // without a call to jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returns false, so a stopped job is not rescheduled.
        return false;
    }
}
