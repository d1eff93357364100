/*
 * Drives the real launch and main activities with Robolectric. start points the config host at a
 * local BackendServer and waits for the launch screen's intent to the main activity. It then
 * builds that activity from the intent and visits each tab, answering a sign-in dialog when one is
 * showing. show prints the visible text and renders the decor view to a PNG; native graphics mode
 * lets that draw call paint real pixels. The fixed idle periods give network replies and delayed
 * work time to land before each dump.
 */
package com.draroria.earnmore

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brararel.kwnet.Api
import com.draroria.backend.BackendServer
import com.draroria.earnmore.launch.LaunchActivity
import com.draroria.savemoney.SaveMoneyMainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start command (see README): starts the backend stand-in, runs LaunchActivity as a returning
 * user, follows it to the main screen and prints what each screen and tab shows, with a screenshot
 * of each under app/target/screens/. Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = BackendServer().start()
        // configHost, not host, is pointed at the local server before LaunchActivity is built.
        Api.App.configHost = server.url
        Api.SP.userAccept = true
        Api.SP.secAccept = true
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idleFor(300)
        show("launch", launch)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        // nextStartedActivity removes one intent per call and gives null once the queue is empty,
        // so next keeps the latest one seen; the wait ends once that is the main activity's
        // intent.
        idleUntil {
            next = app.nextStartedActivity ?: next
            next?.component?.className == SaveMoneyMainActivity::class.java.name
        }
        // Built from the captured intent, so the main activity receives the extras the launch put
        // in it.
        val main = Robolectric.buildActivity(SaveMoneyMainActivity::class.java, next).setup().get()
        idleFor(1500)
        for (i in 0 until main.mTabLayout.tabCount) {
            main.mTabLayout.getTabAt(i)?.select()
            idleFor(1000)
            // 我的 asks for the phone sign-in first: sign in with this phone's number
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
                it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                idleFor(1000)
            }
            // The tab label comes from its EMTabItemView custom view; any other view type puts
            // null in the name.
            show("main-tab$i-${(main.mTabLayout.getTabAt(i)?.customView as? com.draroria.earnmore.otherViews.EMTabItemView)?.text}", main)
        }
        server.stop()
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("== $name (${activity.javaClass.simpleName})")
        fun walk(v: View, depth: Int) {
            // An invisible or gone view hides its whole subtree from the printout.
            if (v.visibility != View.VISIBLE) return
            // Text is indented two spaces per level of nesting.
            if (v is TextView && v.text.isNotBlank()) println("  ".repeat(depth) + v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(root, 0)
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured root still gets a 1
        // by 1 bitmap.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: app/target/screens/$name.png")
    }
}
