// Stands for the phone around the app: installs the camera, storage, media, battery and surface stand-ins, and plays the
// system's part (permission dialog, folder picker) in the steps a new user takes to reach the camera screen.
package host

import android.app.*
import android.content.*
import android.content.pm.PackageManager.*
import android.net.Uri
import android.os.BatteryManager as B
import android.os.Bundle
import android.os.Looper
import android.view.*
import com.wellania.timelapse.CameraActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

object Host {
    /** This JVM's folder (-Dhost.dir, default target/host): storage/ is the primary volume, DCIM below it; thumbs/ the media thumbnails. */
    val root = File(System.getProperty("host.dir", "target/host"), ProcessHandle.current().pid().toString()).absoluteFile
    val storage get() = File(root, "storage")
    val dcim get() = File(storage, "DCIM")

    /**
     * Installs every stand-in for [app] over an empty [root], once per test (Robolectric resets its state between tests).
     * The battery reads 80 %; an activity's SurfaceViews lose their surface when it stops and get it back when it starts.
     */
    fun install(app: Application = RuntimeEnvironment.getApplication()) {
        System.setProperty("java.awt.headless", "true")
        root.deleteRecursively()
        HostCamera.install(app)
        // A fresh phone's store account has bought nothing yet
        com.android.billingclient.api.BillingClient.run { history.clear(); purchases.clear() }
        HostDocuments.install(app, storage)
        HostMedia.install(File(root, "thumbs"))
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) { a.window.decorView.post { surfaces(a.window.decorView, true) } }
            override fun onActivityStopped(a: Activity) = surfaces(a.window.decorView, false)
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(B.EXTRA_LEVEL, 80).putExtra(B.EXTRA_SCALE, 100)
            .putExtra(B.EXTRA_STATUS, B.BATTERY_STATUS_DISCHARGING).putExtra(B.EXTRA_HEALTH, B.BATTERY_HEALTH_GOOD).putExtra(B.EXTRA_PRESENT, true))
    }

    /** Idles the main looper for up to [ms] of wall time (its clock kept at the wall clock's pace) or until [until] holds; returns [until]. */
    fun idle(ms: Long = 100, until: () -> Boolean = { false }): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        while (true) {
            looper.idle()
            if (until()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(20)
            looper.idleFor(Duration.ofMillis(20))
        }
    }

    /** The system permission dialog over [c]'s activity (paused meanwhile) answers its last request. */
    fun answerPermissions(c: ActivityController<out Activity>, allow: Boolean = true) {
        val a = c.get()
        val request = shadowOf(a).lastRequestedPermission ?: throw IllegalStateException("No permission request")
        val perms = request.requestedPermissions
        c.pause()
        if (allow) shadowOf(a.application).grantPermissions(*perms)
        a.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) { if (allow) PERMISSION_GRANTED else PERMISSION_DENIED })
        c.resume()
        idle()
    }

    fun clickDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
        when (val d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
            else -> throw IllegalStateException("No alert dialog showing: $d")
        }
        idle()
    }

    /** The system folder picker started by [c]'s activity (stopped meanwhile) returns [tree] with persistable read/write grants, or is cancelled (null). */
    fun pickFolder(c: ActivityController<out Activity>, tree: Uri? = HostDocuments.DCIM_TREE) {
        val started = shadowOf(c.get()).nextStartedActivityForResult ?: throw IllegalStateException("No activity started for result")
        check(started.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) { "Started ${started.intent}, not the folder picker" }
        c.pause().stop()
        val data = tree?.let { Intent().setData(it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) }
        shadowOf(c.get()).receiveResult(started.intent, if (tree == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        c.restart().resume()
        idle()
    }

    /** Creates or destroys the surface of each SurfaceView under [root], as its window does when shown or hidden. */
    fun surfaces(root: View, created: Boolean) {
        if (root is SurfaceView) HostSurfaceView.of(root).surface(created)
        if (root is ViewGroup) for (i in 0 until root.childCount) surfaces(root.getChildAt(i), created)
    }

    /** A new user's first start: launcher, camera permission allowed, "DCIM folder permission required" OK, DCIM picked, preview running. */
    fun launchToCamera(timeoutMs: Long = 10_000): ActivityController<CameraActivity> {
        val app = RuntimeEnvironment.getApplication()
        val c = Robolectric.buildActivity(CameraActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        idle()
        answerPermissions(c)
        clickDialog()
        pickFolder(c)
        check(idle(timeoutMs) { HostCamera.repeating != null }) { "No preview within $timeoutMs ms" }
        return c
    }
}
