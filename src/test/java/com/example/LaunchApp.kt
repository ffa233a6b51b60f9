package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (not part of the test suite): opens MainActivity under Robolectric as a
 * user would, then writes a screenshot of the splash and of each tab to target/screenshots/ and
 * prints the text each one shows. Run: mvn -B -o test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule(order = 0)
    val firstStart = object : ExternalResource() {
        override fun before() { MainActivity.hasShownSplashScreen = false }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun show(name: String) {
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("=== $name (${file.path}) ===")
        println(texts.joinToString(" | "))
    }

    @Test fun openTheAppAndEveryTab() {
        show("splash")
        rule.onNodeWithTag("splash_screen").performClick()
        for (tab in listOf("beacon", "map", "stations", "messages", "settings")) {
            rule.onNodeWithTag("nav_tab_$tab").performClick()
            show(tab)
        }
    }
}
