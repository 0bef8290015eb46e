/*
 * Sends the trimmed subscription URL to a TV named by a pairing code and reports the result as a
 * toast or an error message.
 */
package com.example.jarvice

import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.jarvice.tv.TvPairingApi

internal suspend fun sendSubscriptionToTv(
    code: String,
    activity: MainActivity,
    subscriptionUrl: MutableState<String>,
    error: MutableState<String>,
    showTvPairScanner: MutableState<Boolean>
) {
    try {
        val currentUrl = subscriptionUrl.value.trim()

        // Logs only the length, not the URL.
        Log.e("TvPairing", "currentUrl length=${currentUrl.length}")

        // A blank URL stops before any network call and leaves the scanner open.
        if (currentUrl.isBlank()) {
            error.value = "На телефоне нет подписки"
            return
        }

        val sent = TvPairingApi.sendSubscriptionToTv(
            code = code,
            subscriptionUrl = currentUrl
        )

        Log.e("TvPairing", "send result=$sent")

        // Closes the scanner whether the send succeeded or was refused; a thrown exception skips
        // this.
        showTvPairScanner.value = false

        if (sent) {
            Toast.makeText(activity, "Подписка отправлена на ТВ", Toast.LENGTH_SHORT).show()
        } else {
            error.value = "Не удалось отправить подписку на ТВ"
        }
    } catch (e: Exception) {
        Log.e("TvPairing", "send exception", e)
        error.value = e.message ?: "Ошибка отправки подписки на ТВ"
    }
}
