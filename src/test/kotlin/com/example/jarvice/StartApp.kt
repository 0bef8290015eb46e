/*
 * Launches the app once and prints the resulting screen text and the latest toast, asserting
 * nothing.
 */
package com.example.jarvice

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/**
 * The start command (`mvn -B test -Dtest=StartApp [-Dlink=jarvice://...]`): opens the app in its
 * host as a launcher does, with the deep link when one is given, lets it settle and prints the
 * text on the screen.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The link property turns the launcher intent into ACTION_VIEW with that data; without it,
        // the plain launcher intent is used.
        System.getProperty("link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        launch(intent)
        // Thirty rounds of 100 ms, about three seconds, waiting for idle after each, so loads
        // started on launch can finish.
        repeat(30) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
        // The unmerged tree gives each node its own text. For the editable field the typed value
        // comes first, instead of its label.
        val texts = compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes().flatMap {
            it.config.getOrNull(SemanticsProperties.EditableText)?.let { text -> listOf(text) }
                ?: it.config.getOrNull(SemanticsProperties.Text).orEmpty()
        }
        println("---- screen ----")
        texts.forEach { println(it) }
        // Prints only the latest toast, if one was shown.
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        println("----------------")
    }
}
