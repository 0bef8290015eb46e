/*
 * What fetchOverview reads from the info endpoint: the expiry text, or null when the provider
 * sends none or a blank one.
 */
package com.example.jarvice.subscription

data class SubscriptionOverview(
    val expiresAt: String?
)
