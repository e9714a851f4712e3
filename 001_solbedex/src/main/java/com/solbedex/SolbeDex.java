/*
 * Entry point an app drives through Builder. The builder keeps the application context, key and
 * callback. build() writes the key and callback to SolbedexPreferences, sets a static flag and
 * then queues SolbedexService as unique one-time WorkManager work, so isCreated() only tells
 * whether build() ran in the current process.
 */
package com.solbedex;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.managers.SolbedexPreferences;
import com.solbedex.services.SolbedexService;

/**
 * The SDK's start: an app builds it with its app key and callback, and tracking begins.
 */
public final class SolbeDex {

    /**
     * Static and held in memory only: a new process starts with false until build() runs again,
     * whatever work WorkManager still holds.
     */
    private static boolean created = false;

    private SolbeDex() {
    }

    /**
     * @return true once {@link Builder#build()} has run in this process
     */
    public static boolean isCreated() {
        return created;
    }

    public static class Builder {

        private final Context context;
        private final String appKey;
        private final SolbedexServiceCallback callback;

        public Builder(Context context, String appKey, SolbedexServiceCallback callback) {
            // Keeping the application context means a builder made from an Activity does not hold
            // on to that Activity.
            this.context = context.getApplicationContext();
            this.appKey = appKey;
            this.callback = callback;
        }

        /**
         * Stores the key and callback and starts the tracking worker, unless it is already pending
         * or running under its unique name.
         */
        public SolbeDex build() {
            SolbedexPreferences preferences = SolbedexPreferences.getInstance(context);
            preferences.setAppKey(appKey);
            preferences.setServiceCallback(callback);
            created = true;
            // With KEEP, calling build() again while the work is queued or running leaves that
            // work alone, but the key and callback written above still replace the stored ones.
            WorkManager.getInstance(context).enqueueUniqueWork("solbedex_worker", ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(SolbedexService.class).addTag(SolbedexService.class.getName()).build());
            return new SolbeDex();
        }
    }
}
