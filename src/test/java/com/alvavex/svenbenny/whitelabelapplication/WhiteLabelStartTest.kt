package com.alvavex.svenbenny.whitelabelapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testhost.AppHost
import java.io.File

/**
 * The start: WhiteLabelApplication, then the launcher activity, against the backend replacement
 * serving the catalogue that ships with it. Prints the texts of the first screen and writes it to
 * target/start-screen.png (README's start command runs this test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
class WhiteLabelStartTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: BackendServer

    @Before
    fun startBackend() {
        val data = tmp.newFolder("catalogue")
        File("stubs/backend/catalogue").copyRecursively(data)
        server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
    }

    @After
    fun stopBackend() {
        server.stop()
    }

    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun firstScreenShowsTheCatalogue() {
        AppHost.bindServices(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        val decor = activity.window.decorView
        val titles = listOf("Spring Issue", "Summer Issue", "Autumn Issue", "Winter Guide", "City Grid")
        val shown = mutableListOf<String>()
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end && !shown.containsAll(titles)) {
            AppHost.idle(200)
            shown.clear()
            texts(decor, shown)
        }
        println("First screen shows:\n  " + shown.joinToString("\n  "))
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        for (title in titles) {
            assertTrue("$title shown in $shown", shown.contains(title))
        }
        assertTrue(activity.supportActionBar!!.isShowing)
        assertTrue(decor.findViewById<View>(R.id.drawer_layout) is DrawerLayout)
    }
}
