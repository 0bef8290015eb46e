/*
 * Posts a single reminder notification as a subscription's remaining days run down, and shows each
 * reminder at most once. The public entry point is called with an expiry value and a day count. It
 * builds a key from the two and skips any key equal to the one stored in shared preferences. It
 * then picks the text for the day count and registers the channel. If notifications are allowed,
 * it posts the notice and only then stores the key.
 */
package com.example.jarvice.subscription

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.jarvice.MainActivity
import com.example.jarvice.R

object SubscriptionNotificationManager {

    private const val CHANNEL_ID = "subscription_expiry"
    private const val CHANNEL_NAME = "Срок действия подписки"
    private const val NOTIFICATION_ID = 4501

    private const val PREFS_NAME = "subscription_expiry_notifications"
    private const val PREF_LAST_NOTIFICATION = "last_notification"

    private const val CABINET_URL = "https://cabinet.example"

    fun showIfNeeded(context: Context, expiresAt: String, remainingDays: Long) {
        // Key example: expiresAt "E" with 2 days gives "E:2". A repeat call that day is skipped,
        // while the next day's "E:1" differs and posts again.
        val notificationKey = "$expiresAt:$remainingDays"
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Only the most recent key is kept, so this suppresses a repeat of the last posted
        // reminder only.
        if (prefs.getString(PREF_LAST_NOTIFICATION, null) == notificationKey) return

        // Day counts above 3 yield no content. For example, 5 returns here without posting or
        // saving a key.
        val content = notificationContent(remainingDays) ?: return

        // The channel must exist before posting on it. Re-creating a channel with the same id
        // keeps the user's changes to it.
        createNotificationChannel(context)
        // Returning here saves no key, so a later call with the same key tries again.
        if (!notificationsAllowed(context)) return

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Distinct request codes (1001 and 1002) keep the open and renew pending intents as
        // separate entries.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            1001,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val renewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(CABINET_URL))
        val renewPendingIntent = PendingIntent.getActivity(
            context,
            1002,
            renewIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Auto-cancel dismisses the notice on tap, which opens the main activity. The action
        // button opens the cabinet URL in whatever app handles it.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(content.title)
            .setContentText(content.shortText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content.fullText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openPendingIntent)
            .addAction(
                0,
                "Продлить подписку",
                renewPendingIntent
            )
            .build()

        // The fixed id makes each new reminder replace the previous one instead of stacking.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        // The key is written only after notify. apply() saves it asynchronously.
        prefs.edit().putString(PREF_LAST_NOTIFICATION, notificationKey).apply()
    }

    /**
     * Maps days 3, 2, 1 and 0 to their own texts. Every negative value maps to one expired text,
     * and anything above 3 maps to null.
     */
    private fun notificationContent(remainingDays: Long): NotificationContent? {
        return when {
            remainingDays == 3L -> NotificationContent(
                title = "Подписка скоро закончится",
                shortText = "До окончания подписки Jarvice осталось 3 дня",
                fullText = "До окончания подписки Jarvice осталось 3 дня.\nПродлите подписку, чтобы VPN не отключился."
            )
            remainingDays == 2L -> NotificationContent(
                title = "Подписка скоро закончится",
                shortText = "До окончания подписки Jarvice осталось 2 дня",
                fullText = "До окончания подписки Jarvice осталось 2 дня.\nПродлите подписку, чтобы VPN не отключился."
            )
            remainingDays == 1L -> NotificationContent(
                title = "Подписка заканчивается завтра",
                shortText = "Остался 1 день действия подписки Jarvice",
                fullText = "Подписка Jarvice заканчивается завтра.\nПродлите её, чтобы VPN продолжил работать."
            )
            remainingDays == 0L -> NotificationContent(
                title = "Подписка заканчивается сегодня",
                shortText = "Сегодня последний день подписки Jarvice",
                fullText = "Подписка Jarvice заканчивается сегодня.\nПродлите её, чтобы избежать отключения VPN."
            )
            // Since the key includes the day count, -1, -2 and so on each differ, so the expired
            // notice can reappear daily.
            remainingDays < 0L -> NotificationContent(
                title = "Подписка закончилась",
                shortText = "Продлите подписку Jarvice",
                fullText = "Срок действия подписки Jarvice закончился.\nПродлите подписку, чтобы снова подключиться к VPN."
            )
            else -> null
        }
    }

    /**
     * Both checks must pass. The app-level switch is checked first, then the runtime permission.
     */
    private fun notificationsAllowed(context: Context): Boolean {
        val appNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!appNotificationsEnabled) return false

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the system
        // switch alone decides.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * High importance lets the reminder appear as a heads-up alert where the system allows it.
     */
    private fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Предупреждения об окончании подписки Jarvice"
            enableVibration(true)
            setShowBadge(true)
        }

        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * Holds the title, the collapsed one-line text and the expanded multi-line text.
     */
    private data class NotificationContent(
        val title: String,
        val shortText: String,
        val fullText: String
    )
}
