package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.runner.notification.Failure
import org.junit.runner.notification.RunListener
import org.junit.runner.notification.RunNotifier
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/** Runs the app outside a test: `mvn -q test-compile exec:exec@start`. [run] executes inside a Robolectric sandbox. */
class AppStart {
    fun run() {
        Host.install()
        val activity = Host.launchToCamera().get()
        Host.idle(2000)
        report(activity.window.decorView, File("target/start.png"))
    }

    private fun report(root: View, png: File) {
        fun walk(v: View) {
            if (!v.isShown) return
            val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            val label = listOfNotNull(v.javaClass.simpleName, id).joinToString(" ")
            if (v is TextView && v.text.isNotEmpty()) println("$label: ${v.text.toString().replace("\n", " | ")}")
            else if (v !is ViewGroup && id != null) println(label + if (v is ImageView) " (image: ${v.drawable != null})" else "")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return println("graphics LEGACY: no screenshot")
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
                // Selects run by name even though it has no @Test annotation, unlike
                // RobolectricTestRunner, which collects only @Test methods; the helper runner
                // inside the sandbox needs the same override.
                override fun computeTestMethods() = methods(testClass.javaClass)
                override fun getExtraShadows(m: FrameworkMethod) =
                    super.getExtraShadows(m).filter { !NATIVE || it.name != "host.HostImageDecoder" }.toTypedArray()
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
