/*
 * Posts the link as subscription_url to the provider's tv-pair endpoint for the given code. The
 * code is percent-encoded, so characters such as a slash stay inside its single path segment. The
 * answer's sent flag is the result, false when absent. A non-2xx answer throws from requestJson
 * instead.
 */
package com.example.jarvice.tv

import android.net.Uri
import com.example.jarvice.subscription.requestJson
import org.json.JSONObject

object TvPairingApi {
    /** Hands the link to the TV showing [code]; false when no TV has that code open. */
    suspend fun sendSubscriptionToTv(code: String, subscriptionUrl: String): Boolean =
        requestJson(
            "POST",
            "https://provider.example/tv-pair/${Uri.encode(code)}",
            JSONObject().put("subscription_url", subscriptionUrl)
        ).optBoolean("sent")
}
