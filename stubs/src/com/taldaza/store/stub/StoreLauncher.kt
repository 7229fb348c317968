package com.taldaza.store.stub

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldaza.store.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command's host part, not a test (its name keeps `mvn verify` from running it):
 * starts the stub site, then the app under Robolectric as the launcher does (App, then
 * MainActivity with a MAIN/LAUNCHER intent; with -Dstore.link=<url> a VIEW intent for that link,
 * with -Dstore.tab=myapps the tab=myapps extra), waits up to 15 s for the first screen to show an
 * app title from the stub's data, prints every text on the screen and, where the machine can draw
 * (Robolectric's native graphics: not on Linux Arm), saves a picture to target/store-launcher.png.
 *   mvn -B -q test -Dtest=StoreLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dstore.link=…]
 */
@RunWith(StoreLauncher.Runner::class)
@Config(qualifiers = "ar-w400dp-h2000dp-mdpi")
class StoreLauncher {
    /** Picks native graphics, before Robolectric reads its configuration, where it can load. */
    class Runner(c: Class<*>) : RobolectricTestRunner(c) {
        companion object {
            val canDraw = !(System.getProperty("os.name").startsWith("Linux") &&
                System.getProperty("os.arch").let { it.startsWith("aarch") || it.startsWith("arm") })
            init { if (canDraw) System.setProperty("robolectric.graphicsMode", "NATIVE") }
        }
    }

    @get:Rule val compose = createEmptyComposeRule()

    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    @Test fun launch() {
        val site = StubSite.start()
        val titles = StubData.load().apps.map { it.title }.toSet()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val link = System.getProperty("store.link")?.takeIf { it.isNotBlank() }
        val intent = Intent(ctx, MainActivity::class.java).apply {
            if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) }
            else { action = Intent.ACTION_MAIN; addCategory(Intent.CATEGORY_LAUNCHER) }
            if (System.getProperty("store.tab") == "myapps") putExtra(MainActivity.EXTRA_TAB, "myapps")
        }
        println("store site: $site; intent: $intent")
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val loaded = runCatching { compose.waitUntil(15_000) { texts().any { it in titles } } }.isSuccess
            compose.waitForIdle()
            println("── screen texts${if (loaded) "" else " (no app title from the data showed within 15 s)"} ──")
            texts().forEach(::println)
            if (!Runner.canDraw) { println("── no picture: this machine can't draw (Linux Arm) ──"); return }
            scenario.onActivity { a ->
                val root = a.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val f = File(System.getProperty("user.dir"), "target/store-launcher.png")
                f.parentFile.mkdirs()
                f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("── picture: $f ──")
            }
        }
    }
}
