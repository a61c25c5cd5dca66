// The phone's launcher, played on Robolectric (not app code): Robolectric creates the app from its
// manifest, this opens the activity that answers MAIN/LAUNCHER, follows it to the screen that opens,
// prints that screen's visible texts and, where Robolectric's native graphics loads, writes a PNG
// of it to target/screen.png. The stand-in server is up meanwhile. Run as the README says.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class HostLauncher {

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(HostLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun launch() {
        StandInServer.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Takes only the first MAIN/LAUNCHER activity, where a phone's launcher shows one icon for
        // each; with none, first() throws.
        val launcher = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        var screen = open(intent.setClassName(app, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // What the launcher activity starts in turn (onboarding, the first time) is what opens.
        shadowOf(screen).nextStartedActivity?.let { screen = open(it) }
        // Only one hop is followed, so an activity that the second screen starts in turn is not
        // what gets printed, unlike a phone, which shows the last one started.
        val root = screen.window.decorView
        println("Screen: ${screen.javaClass.name}")
        texts(root).forEach { println("  $it") }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("PNG: ${png.path}")
        } else {
            println("No PNG: Robolectric's native graphics has no libraries for ${System.getProperty("os.arch")}")
        }
    }
}
