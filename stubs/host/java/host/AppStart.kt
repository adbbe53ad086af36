package host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.runner.notification.Failure
import org.junit.runner.notification.RunListener
import org.junit.runner.notification.RunNotifier
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the app outside a test: `mvn -q test-compile exec:exec@start`. [run] executes inside a Robolectric sandbox. */
class AppStart {
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // TODO app steps: replace or extend the launch below (permissions, preferences, clicks, services...)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idle(2000)
        report(activity.window.decorView, File("target/start.png"))
    }

    private fun idle(ms: Long) = repeat((ms / 100).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun report(root: View, png: File) {
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotEmpty()) println("${v.javaClass.simpleName}: ${v.text}")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        if (!NATIVE) return println("graphics LEGACY on ${System.getProperty("os.arch")}: no screenshot")
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${png.absolutePath} (${root.width}x${root.height})")
    }

    companion object {
        /** nativeruntime-dist-compat 1.0.19 has native graphics for linux x86_64 only. */
        val NATIVE = System.getProperty("os.arch") in setOf("amd64", "x86_64")

        private fun methods(c: Class<*>) = listOf(FrameworkMethod(c.getMethod("run")))

        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("robolectric.graphicsMode", if (NATIVE) "NATIVE" else "LEGACY")
            val runner = object : RobolectricTestRunner(AppStart::class.java) {
                override fun computeTestMethods() = methods(testClass.javaClass)
                override fun getHelperTestRunner(c: Class<*>) = object : HelperTestRunner(c) {
                    override fun computeTestMethods() = methods(testClass.javaClass)
                }
            }
            var failed = false
            val notifier = RunNotifier()
            notifier.addListener(object : RunListener() {
                override fun testFailure(f: Failure) { failed = true; f.exception.printStackTrace() }
            })
            runner.run(notifier)
            exitProcess(if (failed) 1 else 0)
        }
    }
}
