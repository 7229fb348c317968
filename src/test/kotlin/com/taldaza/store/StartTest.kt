/*
 * Checks that the application object is App and that the package's launch intent targets
 * MainActivity in the launcher category. It then starts that same intent and expects all four
 * bottom tabs to show.
 */
package com.taldaza.store

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldaza.store.stub.StubSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun stub() { StubSite.start(); StubSite.reset() }

    @Test
    fun launcherStartsAppThenMainActivityWithBottomBar() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(ctx is App)
        // What the launcher starts: the manifest's MAIN/LAUNCHER activity.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER))
        // use closes the scenario when the block ends.
        ActivityScenario.launch<MainActivity>(launch).use {
            // This waits up to 10 seconds for the first screen before checking all the tabs.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("تطبيقاتي").fetchSemanticsNodes().isNotEmpty() }
            for (tab in listOf("الرئيسية", "الأقسام", "بحث", "تطبيقاتي")) {
                assertTrue(tab, compose.onAllNodesWithText(tab).fetchSemanticsNodes().isNotEmpty())
            }
        }
    }
}
