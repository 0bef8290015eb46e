/*
 * The row data MainScreen draws for one server: id marks the selection, flag and name form the
 * label, and ping is shown as given.
 */
package com.example.jarvice.subscription

data class ServerInfo(
    val id: String,
    val name: String,
    val flag: String,
    val ping: String
)
