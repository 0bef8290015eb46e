package com.example.jarvice

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.jarvice.stub.ProviderStub
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionStore
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Does the host's part for each test: the provider stand-in runs, androidx.startup's provider is
 * started as Android would, the stores start empty, and the app is opened like a launcher does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var activity: MainActivity

    val link = "https://sub.provider.example/demo-subscription-01"

    @Before
    fun startHost() {
        ProviderStub.start()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.jarvice.androidx-startup")
        runBlocking {
            SubscriptionStore(context).clearSubscriptionUrl()
            ServerSelectionStore(context).clearSelectedServerId()
        }
    }

    fun launch(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!) {
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        compose.waitForIdle()
    }

    fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    fun waitFor(text: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
