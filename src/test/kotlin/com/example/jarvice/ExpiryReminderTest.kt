/*
 * Tests SubscriptionExpiryWorker against ProviderStub. Each test edits the demo subscription's
 * expires_at, stores a link and calls the worker's doWork directly, then checks the result and the
 * notifications posted. The @After hook puts the default expiry back so that other tests see the
 * subscription unchanged.
 */
package com.example.jarvice

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.jarvice.stub.ProviderStub
import com.example.jarvice.subscription.SubscriptionExpiryWorker
import com.example.jarvice.subscription.SubscriptionStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExpiryReminderTest : AppTest() {
    /**
     * Looked up on every use, so edits go into ProviderStub's live JSON.
     */
    private val subscription get() = ProviderStub.subscriptions.getJSONObject("demo-subscription-01")
    private val notificationManager get() = context.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(notificationManager).allNotifications

    /**
     * Written as an ISO date, today plus days; negative days give a past date.
     */
    private fun expiresIn(days: Long) {
        subscription.put("expires_at", LocalDate.now().plusDays(days).toString())
    }

    /**
     * attempt sets runAttemptCount for the worker's retry choice. The worker runs synchronously,
     * outside WorkManager.
     */
    private fun runWorker(url: String = link, attempt: Int = 0): Result {
        runBlocking { SubscriptionStore(context).saveSubscriptionUrl(url) }
        val worker = TestListenableWorkerBuilder<SubscriptionExpiryWorker>(context).setRunAttemptCount(attempt).build()
        return runBlocking { worker.doWork() }
    }

    @After
    fun restoreExpiry() {
        subscription.put("expires_at", "2030-01-31")
    }

    @Test
    fun remindsOnceThreeDaysAhead() {
        expiresIn(10)
        // Ten days ahead succeeds without notifying.
        assertEquals(Result.success(), runWorker())
        assertTrue(notifications.isEmpty())

        expiresIn(3)
        runWorker()
        // Three days ahead posts exactly one reminder with one action.
        val reminder = notifications.single()
        assertEquals("До окончания подписки Jarvice осталось 3 дня", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Продлить подписку", reminder.actions.single().title)

        notificationManager.cancelAll()
        // A run after cancelling posts nothing new, so the reminder for this expiry appears once.
        runWorker()
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun expiredUnreadableMissingAndFailingChecks() {
        // A date already past posts the expired notification.
        expiresIn(-1)
        runWorker()
        assertEquals("Подписка закончилась", notifications.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        notificationManager.cancelAll()

        // An unreadable date and an empty link both succeed without notifying or retrying.
        subscription.put("expires_at", "скоро")
        assertEquals(Result.success(), runWorker())
        assertEquals(Result.success(), runWorker(url = ""))
        assertTrue(notifications.isEmpty())

        val unknown = "https://sub.provider.example/unknown-subscription"
        // A link the provider doesn't know fails the check: attempt 0 asks for a retry, and
        // attempt 3 gives up with success.
        assertEquals(Result.retry(), runWorker(unknown, attempt = 0))
        assertEquals(Result.success(), runWorker(unknown, attempt = 3))
    }

    @Test
    fun expirationDateForms() {
        val worker = TestListenableWorkerBuilder<SubscriptionExpiryWorker>(context).build()
        // The method is private, so it is reached by reflection.
        val parse = SubscriptionExpiryWorker::class.java.getDeclaredMethod("parseExpirationDate", String::class.java)
            .apply { isAccessible = true }
        val day = LocalDate.of(2030, 1, 31)
        // All forms give the same day: surrounding spaces are trimmed, time and zone parts are
        // dropped without shifting the date, and day-first dotted dates are accepted.
        for (form in listOf("2030-01-31", " 2030-01-31T12:00:00 ", "2030-01-31T12:00:00Z", "2030-01-31T12:00:00+03:00",
                "31.01.2030", "31.01.2030 23:59:59", "2030-01-31 00:00:00")) {
            assertEquals(form, day, parse.invoke(worker, form))
        }
        // Slash-separated dates aren't accepted and give null.
        assertNull(parse.invoke(worker, "31/01/2030"))
    }
}
