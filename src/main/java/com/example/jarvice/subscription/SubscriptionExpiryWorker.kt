/*
 * Reads the saved subscription URL in the background and fetches its overview. It turns the expiry
 * text into a calendar date in the device's time zone and passes the number of days left to
 * SubscriptionNotificationManager. A blank URL, a blank date or a date that cannot be read ends
 * the run as success, so WorkManager does not retry it. Only thrown exceptions cause a retry,
 * limited by MAX_RETRY_ATTEMPTS.
 */
package com.example.jarvice.subscription

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first

class SubscriptionExpiryWorker(
    appContext: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(appContext, workerParameters) {

    override suspend fun doWork(): Result {
        return try {
            val subscriptionStore = SubscriptionStore(applicationContext)
            val url = subscriptionStore.subscriptionUrlFlow.first().trim()
            if (url.isBlank()) {
                Log.d(TAG, "Subscription URL is empty")
                return Result.success()
            }

            val api = SubscriptionApi(DeviceIdentityStore(applicationContext))
            val overview = api.fetchOverview(url)
            val expiresAt = overview.expiresAt?.trim().orEmpty()
            if (expiresAt.isBlank()) {
                Log.d(TAG, "Subscription expiration date is empty")
                return Result.success()
            }

            val expirationDate = parseExpirationDate(expiresAt) ?: run {
                Log.e(TAG, "Unsupported expiration date: $expiresAt")
                return Result.success()
            }
            val today = LocalDate.now(ZoneId.systemDefault())
            // Counts whole days between two calendar dates: an expiry tomorrow gives 1, today
            // gives 0 and yesterday gives -1. Negative values are passed on unchanged.
            val remainingDays = ChronoUnit.DAYS.between(today, expirationDate)
            Log.d(TAG, "expiresAt=$expiresAt, expirationDate=$expirationDate, remainingDays=$remainingDays")

            SubscriptionNotificationManager.showIfNeeded(applicationContext, expiresAt, remainingDays)
            Result.success()
        } catch (exception: Exception) {
            Log.e(TAG, "Subscription expiration check failed", exception)
            // runAttemptCount starts at 0, so the first three failures (attempts 0, 1 and 2)
            // retry. The fourth failure returns success and ends this run.
            if (runAttemptCount < MAX_RETRY_ATTEMPTS) Result.retry() else Result.success()
        }
    }

    /**
     * The parsers are tried from the most specific ISO form to the least specific, and the first
     * one that succeeds wins. Values with a zone or offset are first moved to the device's zone,
     * so a time near midnight UTC can fall on a neighbouring local day.
     */
    private fun parseExpirationDate(value: String): LocalDate? {
        val normalized = value.trim()
        parseInstant(normalized)?.let { return it.atZone(ZoneId.systemDefault()).toLocalDate() }
        parseOffsetDateTime(normalized)?.let {
            return it.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        }
        // A date-time with no offset keeps its written date, with no zone conversion.
        parseLocalDateTime(normalized)?.let { return it.toLocalDate() }
        parseLocalDate(normalized)?.let { return it }

        val formatters = listOf(
            DateTimeFormatter.ofPattern("dd.MM.yyyy"),
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        )

        for (formatter in formatters) {
            try {
                // A formatter's toString names its fields, and patterns containing HH show
                // HourOfDay. Those patterns are parsed as a LocalDateTime and cut down to the
                // date; the date-only pattern is parsed straight to a LocalDate.
                return if (formatter.toString().contains("HourOfDay")) {
                    LocalDateTime.parse(normalized, formatter).toLocalDate()
                } else {
                    LocalDate.parse(normalized, formatter)
                }
            } catch (_: DateTimeParseException) {
                // Try the next format.
            }
        }
        // Null tells doWork to log the value as unsupported and finish with success.
        return null
    }

    /**
     * Each helper turns a parse failure into null, so parseExpirationDate can fall through to the
     * next form.
     */
    private fun parseInstant(value: String): Instant? =
        try {
            Instant.parse(value)
        } catch (_: DateTimeParseException) {
            null
        }

    private fun parseOffsetDateTime(value: String): OffsetDateTime? =
        try {
            OffsetDateTime.parse(value)
        } catch (_: DateTimeParseException) {
            null
        }

    private fun parseLocalDateTime(value: String): LocalDateTime? =
        try {
            LocalDateTime.parse(value)
        } catch (_: DateTimeParseException) {
            null
        }

    private fun parseLocalDate(value: String): LocalDate? =
        try {
            LocalDate.parse(value)
        } catch (_: DateTimeParseException) {
            null
        }

    companion object {
        private const val TAG = "SubscriptionExpiry"
        private const val MAX_RETRY_ATTEMPTS = 3
    }
}
