/*
 * The base class the app's Robolectric tests extend: startHost prepares each test, launch opens
 * MainActivity, and the helpers drive and wait on its Compose UI. Background work is awaited by
 * polling in waitUntil, which runs main-thread tasks between checks so results posted back there
 * are seen. settle drains the main looper after each test so leftover DataStore edits don't run in
 * the next one.
 */
package com.example.jarvice

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.example.jarvice.stub.ProviderStub
import com.example.jarvice.subscription.ServerSelectionStore
import com.example.jarvice.subscription.SubscriptionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part for each test: the provider stand-in runs, androidx.startup's provider is
 * started as Android would, notifications are allowed, the stores start empty, and the app is opened like a launcher does.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty compose rule that attaches to whatever activity launch builds, with its work on
     * Dispatchers.Main.
     */
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    val context: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /**
     * The link the tests load; ExpiryReminderTest finds the same subscription in ProviderStub
     * under the link's last path segment.
     */
    val link = "https://sub.provider.example/demo-subscription-01"

    @Before
    fun startHost() {
        ProviderStub.start()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Set up before any launch, under the app's androidx-startup authority, so the
        // initializers it runs are in place when MainActivity opens.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.jarvice.androidx-startup")
        // Blocks so both stores are empty before the test body opens the app.
        runBlocking {
            SubscriptionStore(context).clearSubscriptionUrl()
            ServerSelectionStore(context).clearSelectedServerId()
        }
    }

    /**
     * DataStore runs each edit's transform in its caller's context, for the app the main thread:
     * the app's edits still pending are let finish before the next test's main thread takes over.
     */
    @After
    fun settle() {
        // Ten rounds of 20 ms, about 200 ms, each draining the main looper.
        repeat(10) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * The default intent is the launcher's; setup() takes the activity through create, start and
     * resume.
     */
    fun launch(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitForIdle()
    }

    /** Types the demo link into the field, which loads it. */
    fun loadLink() {
        // hasSetTextAction finds the one editable node, the link field; replacing its text goes
        // through onSubscriptionUrlChange.
        compose.onNode(hasSetTextAction()).performTextReplacement(link)
        waitFor("Данные подписки обновлены")
    }

    fun click(text: String) {
        // Scrolls the node into view first, since lower buttons may sit outside the visible part
        // of the scrolling column.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Waits for the app's background work, letting the main thread run between the checks. */
    fun waitUntil(condition: () -> Boolean) {
        // Fails the test if the condition is still false after 10 seconds.
        compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper()
            condition()
        }
    }

    fun waitFor(text: String) = waitUntil {
        // Matches a substring, and fetchSemanticsNodes returns a list instead of asserting, so an
        // absent text gives false rather than a failure.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
}
