/*
 * Queues runs of SubscriptionExpiryWorker through WorkManager, each needing a connected network.
 * schedule queues one immediate run plus a 24-hour periodic run, while checkNow queues only the
 * immediate run. Unique work names mean repeated calls keep at most one pending immediate run and
 * one periodic series instead of adding duplicates.
 */
package com.example.jarvice.subscription

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SubscriptionExpiryScheduler {
    private const val PERIODIC_WORK_NAME = "jarvice_subscription_expiry_periodic"
    private const val IMMEDIATE_WORK_NAME = "jarvice_subscription_expiry_immediate"

    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val immediateRequest = OneTimeWorkRequestBuilder<SubscriptionExpiryWorker>()
            .setConstraints(constraints)
            .build()
        // REPLACE cancels any pending or running immediate check under this name and queues the
        // new one instead.
        workManager.enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            immediateRequest
        )

        val periodicRequest = PeriodicWorkRequestBuilder<SubscriptionExpiryWorker>(24, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        // UPDATE keeps an existing periodic series and updates it in place, so calling schedule
        // again does not start a second 24-hour series.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest
        )
    }

    fun checkNow(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<SubscriptionExpiryWorker>()
            .setConstraints(constraints)
            .build()
        // This uses the same name as the immediate run in schedule, so each call replaces
        // whichever immediate check is still queued.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
